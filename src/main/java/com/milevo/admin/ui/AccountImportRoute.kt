package com.milevo.admin.ui

import android.net.Uri

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.milevo.admin.ui.screen.ImportAccountScreen

@Composable
internal fun AnimatedContentScope.AccountImportRoute(
    session: AppSession,
    navController: NavHostController,
) {
    // NavHost provides each destination's own back stack entry as its ViewModelStoreOwner.
    val entry = LocalViewModelStoreOwner.current as NavBackStackEntry
    // The route argument arrives URI-encoded; a missing one becomes an empty key.
    val channelKey = Uri.decode(entry.arguments?.getString("channelKey").orEmpty())
    // Same exit as the login flow: drops "add-account" and this import entry from the back
    // stack. This route never gets showMessage, so it shows no snackbars.
    ImportAccountScreen(session = session, channelKey = channelKey, onBack = { navController.popBackStack() }, openAccounts = { navController.navigate("accounts") { popUpTo("add-account") { inclusive = true }; launchSingleTop = true } })
}
