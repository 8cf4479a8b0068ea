package com.milevo.admin.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.milevo.admin.ui.screen.OverviewScreen

/**
 * The portal card opens the people tab the way the bottom bar does, saving the overview's state.
 */
@Composable internal fun AnimatedContentScope.OverviewRoute(session: AppSession, navController: NavHostController, showMessage: (String) -> Unit) { OverviewScreen(session, remember(navController) { { uid: String -> navController.navigate(Routes.accountDetail(uid)) } }, remember(navController) { { navController.navigate("add-account") } }, remember(navController) { { navController.navigate("generic-route") } }, remember(navController) { { navController.navigate("people") { popUpTo(navController.graph.startDestinationId) { saveState = true }; launchSingleTop = true; restoreState = true } } }, showMessage) }
