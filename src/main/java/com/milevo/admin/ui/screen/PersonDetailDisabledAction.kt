package com.milevo.admin.ui.screen

import android.content.Context
import androidx.compose.runtime.MutableState
import com.milevo.admin.R
import com.milevo.admin.data.PanelError
import com.milevo.admin.data.PanelResult
import com.milevo.admin.data.dto.PortalUserView

/** 停用（连续触发保护 opBusyState）。 */
internal suspend fun runDisabledOp(
    context: Context,
    ops: PersonOps,
    uid: Long,
    opBusyState: MutableState<Boolean>,
    showMessage: (String) -> Unit,
    refreshingState: MutableState<Boolean>,
    loadUsers: suspend () -> PanelResult<List<PortalUserView>>,
    userState: MutableState<PortalUserView?>,
    loadErrorState: MutableState<PanelError?>,
    loadedState: MutableState<Boolean>,
) = runOp(
    opBusyState,
    showMessage,
    refreshingState,
    loadUsers,
    userState,
    loadErrorState,
    loadedState,
    uid,
    context,
    context.getString(R.string.pu_op_disabled),
    op = { ops.disable(uid) },
)
