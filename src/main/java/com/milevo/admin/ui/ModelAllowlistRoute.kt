package com.milevo.admin.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.milevo.admin.ui.screen.ModelAllowlistScreen

private class ModelAllowlistRoute(
    private val session: AppSession,
    private val navController: NavHostController,
    private val showMessage: (String) -> Unit,
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Missing arguments and a missing "uid" key both give 0L, which is passed on unchanged as
        // focusUid.
        val uid = entry.arguments?.getLong("uid") ?: 0L
        // Saving passes the uid the screen supplies, which need not be focusUid.
        ModelAllowlistScreen(
            session = session,
            loadUsers = { session.listPortalUsers() },
            saveAllowlist = { userUid, models -> session.updatePortalModels(userUid, models) },
            focusUid = uid,
            onBack = { navController.popBackStack() },
            onMessage = showMessage,
        )
    }
}
