package com.milevo.admin.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.milevo.admin.ui.screen.AccountDetailScreen

@Composable
internal fun AnimatedContentScope.AccountDetailRoute(
    session: AppSession,
    navController: NavHostController,
    // Shows a transient Snackbar.
    showMessage: (String) -> Unit,
) {
    // NavHost provides each destination's own back stack entry as its ViewModelStoreOwner; the
    // String uid argument arrives already decoded.
    val entry = LocalViewModelStoreOwner.current as NavBackStackEntry
    val uid = entry.arguments?.getString("uid").orEmpty()
    AccountDetailScreen(
        session = session,
        uid = uid,
        onBack = { navController.popBackStack() },
        onOpenLogs = { navController.navigate(Routes.accountLogs(uid)) },
        showMessage = showMessage,
    )
}
