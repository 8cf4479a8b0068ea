package com.milevo.admin.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.milevo.admin.ui.screen.GenericRouteScreen

/**
 * Only the session and a back action reach the screen; the entry's arguments are not read.
 */
private class GenericRoute(
    private val session: AppSession,
    private val navController: NavHostController,
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        GenericRouteScreen(
            session = session,
            onBack = { navController.popBackStack() },
        )
    }
}
