package com.milevo.admin.ui.screen

import androidx.compose.runtime.MutableState

import com.milevo.admin.data.PanelError
import com.milevo.admin.data.PanelResult
import com.milevo.admin.data.dto.PortalUserView

/**
 * Suspends until the load finishes, passing every argument through to personDetailScreenLoad in
 * the same order.
 */
private suspend fun personDetailLoadUsers(
    refreshingState: MutableState<Boolean>,
    loadUsers: suspend () -> PanelResult<List<PortalUserView>>,
    userState: MutableState<PortalUserView?>,
    loadErrorState: MutableState<PanelError?>,
    loadedState: MutableState<Boolean>,
    uid: Long,
) {
    personDetailScreenLoad(refreshingState, loadUsers, userState, loadErrorState, loadedState, uid)
}
