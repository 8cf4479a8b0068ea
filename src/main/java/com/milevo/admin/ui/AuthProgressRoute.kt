package com.milevo.admin.ui

import android.net.Uri

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.milevo.admin.ui.screen.AuthProgressScreen

@Composable
internal fun AnimatedContentScope.AuthProgressRoute(
    session: AppSession,
    navController: NavHostController,
    // Shows a transient Snackbar.
    showMessage: (String) -> Unit,
) {
    // NavHost provides each destination's own back stack entry as its ViewModelStoreOwner.
    val entry = LocalViewModelStoreOwner.current as NavBackStackEntry
    // The route argument arrives URI-encoded; a missing one becomes an empty key.
    val channelKey = Uri.decode(entry.arguments?.getString("channelKey").orEmpty())
    // Pops "add-account" and everything above it, including this entry, so Back from accounts
    // skips the finished login flow. launchSingleTop avoids stacking a second accounts entry.
    AuthProgressScreen(session = session, channelKey = channelKey, goBack = { navController.popBackStack() }, openAccounts = { navController.navigate("accounts") { popUpTo("add-account") { inclusive = true }; launchSingleTop = true } }, showMessage = showMessage)
}
