package com.milevo.admin.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.milevo.admin.ui.screen.BatchConfirmScreen

// After confirming, the batch-confirm entry is dropped so back from the run log skips it.
@Composable internal fun AnimatedContentScope.BatchConfirmRoute(session: AppSession, navController: NavHostController) { BatchConfirmScreen(session, remember(navController) { { navController.popBackStack() } }, remember(navController) { { navController.navigate("run-log") { popUpTo("batch-confirm") { inclusive = true } } } }) }
