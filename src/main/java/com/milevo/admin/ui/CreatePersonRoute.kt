package com.milevo.admin.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.milevo.admin.ui.screen.CreatePersonScreen
import com.milevo.admin.ui.screen.KeyReceipt

private class CreatePersonRoute(
    private val session: AppSession,
    private val navController: NavHostController,
    private val openKeyReceipt: (KeyReceipt) -> Unit,
    private val showMessage: (String) -> Unit,
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Creating hands the KeyReceipt to openKeyReceipt; this route never pops itself
        // afterwards, so only onBack removes it from the back stack.
        CreatePersonScreen(
            lookup = { query -> session.lookupPerson(query) },
            onBack = { navController.popBackStack() },
            onCreate = openKeyReceipt,
            models = session.modelCatalog,
            refreshModels = { session.refreshModelCatalog() },
            onMessage = showMessage,
        )
    }
}
