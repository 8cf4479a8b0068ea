package com.milevo.admin.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.milevo.admin.ui.screen.ModelAllowlistScreen

@Composable
internal fun AnimatedContentScope.PersonModelRoute(
    session: AppSession,
    navController: NavHostController,
    showMessage: (String) -> Unit,
) {
        // NavHost provides each destination's own back stack entry as its ViewModelStoreOwner.
        val entry = LocalViewModelStoreOwner.current as NavBackStackEntry
        // Missing arguments and a missing "uid" key both give 0L, which is passed on unchanged as
        // uid.
        val uid = entry.arguments?.getLong("uid") ?: 0L
        // Saving passes the uid the screen supplies, which need not be this uid.
        ModelAllowlistScreen(
            session = session,
            loadUsers = { session.listPortalUsers() },
            saveModels = { userUid, models -> session.updatePortalModels(userUid, models) },
            uid = uid,
            onBack = { navController.popBackStack() },
            showMessage = showMessage,
        )
}
