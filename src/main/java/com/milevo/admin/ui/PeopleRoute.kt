package com.milevo.admin.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.milevo.admin.data.PanelResult
import com.milevo.admin.data.dto.PortalUserView
import com.milevo.admin.ui.screen.PeopleScreen

/**
 * The list loads through the session, which also keeps the last list; that kept list is the
 * screen's first content, so returning to the tab shows the users at once.
 */
@Composable
internal fun AnimatedContentScope.PeopleRoute(session: AppSession, navController: NavHostController) {
    PeopleScreen(
        loadUsers = remember<suspend () -> PanelResult<List<PortalUserView>>>(session) { { session.listPortalUsers() } },
        onOpenPerson = remember(navController) { { uid: Long -> navController.navigate("person/$uid") } },
        onCreatePerson = remember(navController) { { navController.navigate("create-person") } },
        initialUsers = session.portalUsers,
    )
}
