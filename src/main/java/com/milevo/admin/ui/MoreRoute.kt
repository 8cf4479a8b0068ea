/*
 * Hosts the menu screen and gives it seven callbacks, each navigating to one fixed route name, so
 * the screen itself holds no route strings.
 */
package com.milevo.admin.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.milevo.admin.ui.screen.MoreScreen

/**
 * Each callback pushes its destination above this entry, so back returns here; callbacks are
 * positional and must follow the screen's parameter order.
 */
@Composable internal fun AnimatedContentScope.MoreRoute(session: AppSession, navController: NavHostController) { MoreScreen(session, remember(navController) { { navController.navigate("run-log") } }, remember(navController) { { navController.navigate("model-catalog") } }, remember(navController) { { navController.navigate("read-only-config") } }, remember(navController) { { navController.navigate("task-center") } }, remember(navController) { { navController.navigate("packages-vouchers") } }, remember(navController) { { navController.navigate("batch-confirm") } }, remember(navController) { { navController.navigate("app-update") } }) }
