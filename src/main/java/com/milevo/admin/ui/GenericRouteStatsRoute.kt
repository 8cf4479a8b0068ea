/*
 * Shows GenericRouteScreen with the whole session rather than narrow callbacks, and handles back
 * by popping the navigation back stack.
 */
package com.milevo.admin.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.milevo.admin.ui.screen.GenericRouteScreen

@Composable
internal fun AnimatedContentScope.GenericRouteStatsRoute(
    session: AppSession,
    navController: NavHostController,
) {
        GenericRouteScreen(
            session = session,
            onBack = { navController.popBackStack() },
        )
}
