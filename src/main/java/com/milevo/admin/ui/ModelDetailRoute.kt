package com.milevo.admin.ui

import android.net.Uri

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.milevo.admin.ui.screen.ModelDetailScreen

@Composable
internal fun AnimatedContentScope.ModelDetailRoute(
    session: AppSession,
    navController: NavHostController,
    // Shows a transient Snackbar.
    showMessage: (String) -> Unit,
) {
    // NavHost provides each destination's own back stack entry as its ViewModelStoreOwner.
    val entry = LocalViewModelStoreOwner.current as NavBackStackEntry
    // The route argument arrives URI-encoded; a missing one becomes an empty id.
    val modelId = Uri.decode(entry.arguments?.getString("modelId").orEmpty())
    // Back just pops this entry. An empty modelId from a missing argument is still handed to
    // the screen unchanged.
    ModelDetailScreen(session = session, modelId = modelId, onBack = { navController.popBackStack() }, showMessage = showMessage)
}
