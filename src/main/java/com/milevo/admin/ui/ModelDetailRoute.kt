package com.milevo.admin.ui

import android.net.Uri

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.milevo.admin.ui.screen.ModelDetailScreen

internal class ModelDetailRoute(
    val session: AppSession,
    val navController: NavHostController,
    // Shows a transient Snackbar.
    val showMessage: (String) -> Unit,
) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // The route argument arrives URI-encoded; a missing one becomes an empty id.
        val modelId = Uri.decode(entry.arguments?.getString("modelId").orEmpty())
        // Back just pops this entry. An empty modelId from a missing argument is still handed to
        // the screen unchanged.
        ModelDetailScreen(session = session, modelId = modelId, goBack = { navController.popBackStack() }, showMessage = showMessage)
    }
}
