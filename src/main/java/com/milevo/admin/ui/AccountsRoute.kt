/*
 * Binds the accounts list screen to navigation, where each callback pushes a new destination.
 */
package com.milevo.admin.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

import com.milevo.admin.ui.screen.AccountsScreen

@Composable
internal fun AnimatedContentScope.AccountsRoute(
    session: AppSession,
    navController: NavHostController,
    // Shows a transient Snackbar.
    showMessage: (String) -> Unit,
) {
    // Opening an account pushes the detail route built from its uid, and this list stays beneath
    // it.
    AccountsScreen(session = session, onOpenAccount = { uid -> navController.navigate(Routes.accountDetail(uid)) }, onAddAccount = { navController.navigate("add-account") }, showMessage = showMessage)
}
