/*
 * Shows the update screen for the session, with a back action that pops this entry.
 */
package com.milevo.admin.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.milevo.admin.ui.screen.UpdateScreen

/**
 * Keying remember on the controller keeps one back lambda across recompositions.
 */
@Composable internal fun AnimatedContentScope.AppUpdateRoute(session: AppSession, navController: NavHostController) { UpdateScreen(session, remember(navController) { { navController.popBackStack() } } ) }
