/*
 * Binds the model catalog screen to navigation: choosing a model pushes its detail route, and
 * going back pops the catalog.
 */
package com.milevo.admin.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

import com.milevo.admin.ui.screen.ModelCatalogScreen

@Composable
internal fun AnimatedContentScope.ModelCatalogRoute(
    session: AppSession,
    navController: NavHostController,
    // Shows a transient Snackbar.
    showMessage: (String) -> Unit,
) {
    // ModelDetailRoute reads the model id back from its entry's arguments with Uri.decode.
    ModelCatalogScreen(session = session, onOpenModel = { modelId -> navController.navigate(Routes.modelDetail(modelId)) }, goBack = { navController.popBackStack() }, showMessage = showMessage)
}
