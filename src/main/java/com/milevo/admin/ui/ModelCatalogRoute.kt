package com.milevo.admin.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.milevo.admin.ui.screen.ModelCatalogScreen

internal class ModelCatalogRoute(
    val session: AppSession,
    val navController: NavHostController,
    // Shows a transient Snackbar.
    val showMessage: (String) -> Unit,
) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // ModelDetailRoute runs Uri.decode on the modelId argument, so the route built by
        // Routes.modelDetail must keep it encoded.
        ModelCatalogScreen(session = session, onOpenModel = { modelId -> navController.navigate(Routes.modelDetail(modelId)) }, goBack = { navController.popBackStack() }, showMessage = showMessage)
    }
}
