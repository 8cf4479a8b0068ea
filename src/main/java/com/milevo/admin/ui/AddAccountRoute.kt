/*
 * Binds the add-account screen to navigation: going back pops it, while starting login or import
 * pushes a route carrying the chosen channel key.
 */
package com.milevo.admin.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

import com.milevo.admin.ui.screen.AddAccountScreen

@Composable
internal fun AnimatedContentScope.AddAccountRoute(
    session: AppSession,
    navController: NavHostController,
    // Shows a transient Snackbar.
    showMessage: (String) -> Unit,
) {
    // This entry stays on the stack, so the login and import routes can later pop up to
    // "add-account".
    AddAccountScreen(session = session, goBack = { navController.popBackStack() }, onStartLogin = { channelKey -> navController.navigate(Routes.authProgress(channelKey)) }, onStartImport = { channelKey -> navController.navigate(Routes.importAccount(channelKey)) }, showMessage = showMessage)
}
