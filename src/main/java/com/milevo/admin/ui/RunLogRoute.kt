/*
 * Shows the run log with a remembered back action and the caller's message callback.
 */
package com.milevo.admin.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.milevo.admin.ui.screen.RunLogScreen

/**
 * Arriving from batch confirm, that entry is already gone, so back skips it.
 */
@Composable internal fun AnimatedContentScope.RunLogRoute(session: AppSession, navController: NavHostController, showMessage: (String) -> Unit) { RunLogScreen(session, remember(navController) { { navController.popBackStack() } }, showMessage) }
