/*
 * Shows the person-creation screen, wiring it to a CreatePersonAction built from the session, to
 * the session's model catalog and refresh, to a back action that pops the navigation stack, and to
 * the caller's receipt and message callbacks.
 */
package com.milevo.admin.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.milevo.admin.ui.screen.CreatePersonScreen
import com.milevo.admin.ui.screen.KeyReceipt

@Composable
internal fun AnimatedContentScope.CreatePersonRoute(
    session: AppSession,
    navController: NavHostController,
    openKeyReceipt: (KeyReceipt) -> Unit,
    showMessage: (String) -> Unit,
) {
        // The action is rebuilt only when session changes, so recompositions reuse the same
        // instance.
        val createPerson = remember(session) { CreatePersonAction(session) }
        CreatePersonScreen(
            createPerson = { payload -> createPerson(payload) },
            onBack = { navController.popBackStack() },
            onCreate = openKeyReceipt,
            models = session.modelCatalog,
            refreshModels = { session.refreshModelCatalog() },
            onMessage = showMessage,
        )
}
