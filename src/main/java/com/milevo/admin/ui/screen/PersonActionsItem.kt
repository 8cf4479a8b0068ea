/*
 * Builds the action item for one portal user and hands PersonActions the current disabled flag, an
 * enabled flag and two click handlers. Enabling a disabled user runs at once: it launches runOp
 * with ops.enable and passes along the screen's busy, refreshing, user, error and loaded states.
 * Disabling and deleting only set confirmDisableState or confirmDeleteState to true. The enabled
 * flag passed to PersonActions is the inverse of opBusy.
 */
package com.milevo.admin.ui.screen

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.milevo.admin.R
import com.milevo.admin.data.PanelError
import com.milevo.admin.data.PanelResult
import com.milevo.admin.data.dto.PortalUserView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Enable runs directly; disable and delete only raise their confirm flags.
@Composable
internal fun LazyItemScope.PersonActionsItem(
    user: PortalUserView,
    opBusy: Boolean,
    scope: CoroutineScope,
    showMessage: (String) -> Unit,
    loadUsers: suspend () -> PanelResult<List<PortalUserView>>,
    uid: Long,
    context: Context,
    ops: PersonOps,
    confirmDisableState: MutableState<Boolean>,
    opBusyState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    userState: MutableState<PortalUserView?>,
    loadErrorState: MutableState<PanelError?>,
    loadedState: MutableState<Boolean>,
    confirmDeleteState: MutableState<Boolean>,
) {
    // The handler below checks the disabled flag of the user it was remembered with, and user is
    // one of its remember keys, so that check follows this value.
    val disabled = user.disabled
    val onToggleDisabled: () -> Unit = remember(user, scope, showMessage, loadUsers, uid, context, ops) {
        {
            if (user.disabled) {
                scope.launch {
                    // The success text is resolved before runOp is called, so runOp receives it as
                    // a plain string.
                    val msg = context.getString(R.string.pu_op_enabled)
                    runOp(opBusyState, showMessage, refreshingState, loadUsers, userState, loadErrorState, loadedState, uid, context, msg) {
                        ops.enable(uid)
                    }
                }
            } else {
                // Disable goes through a confirm.
                confirmDisableState.value = true
            }
        }
    }
    // This remember has no keys, so the first lambda is kept for the item's lifetime, and it
    // writes the confirmDeleteState captured on first composition.
    val onDelete = remember {
        { confirmDeleteState.value = true }
    }
    // !opBusy is true only while no operation is marked busy.
    PersonActions(
        disabled,
        !opBusy,
        onToggleDisabled,
        onDelete,
    )
}
