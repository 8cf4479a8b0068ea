package com.milevo.admin.ui.screen

import androidx.compose.runtime.MutableState
import com.milevo.admin.data.PanelResult
import com.milevo.admin.ui.AppSession
import com.milevo.admin.ui.portalNameByUid

private suspend fun loadPortalNames(session: AppSession, portalNames: MutableState<Map<String, String>>) {
    // On failure the current map is kept, so names from the last successful load stay shown.
    val names = when (val users = session.listPortalUsers()) {
        is PanelResult.Ok -> portalNameByUid(users.value)
        is PanelResult.Err -> portalNames.value
    }
    portalNames.value = names
}
