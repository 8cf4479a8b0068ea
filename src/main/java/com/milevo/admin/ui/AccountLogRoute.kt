package com.milevo.admin.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.milevo.admin.ui.screen.AccountLogsScreen

@Composable
internal fun AnimatedContentScope.AccountLogRoute(session: AppSession, navController: NavHostController) {
    // NavHost provides each destination's own back stack entry as its ViewModelStoreOwner; the
    // String uid argument arrives already decoded.
    val entry = LocalViewModelStoreOwner.current as NavBackStackEntry
    AccountLogsScreen(
        session = session,
        uid = entry.arguments?.getString("uid").orEmpty(),
        onBack = { navController.popBackStack() },
    )
}
