package com.milevo.admin.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.milevo.admin.ui.screen.AccountsScreen

internal class AccountsRoute(
    val session: AppSession,
    val navController: NavHostController,
    // Shows a transient Snackbar.
    val showMessage: (String) -> Unit,
) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // "add-account" is a literal route. It must match the popUpTo target used by the login and
        // import routes, or their exit won't clear it.
        AccountsScreen(session = session, onOpenAccount = { uid -> navController.navigate(Routes.accountDetail(uid)) }, onAddAccount = { navController.navigate("add-account") }, showMessage = showMessage)
    }
}
