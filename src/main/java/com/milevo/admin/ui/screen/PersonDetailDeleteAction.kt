package com.milevo.admin.ui.screen

import android.content.Context
import androidx.compose.runtime.MutableState
import com.milevo.admin.R
import com.milevo.admin.data.PanelError
import com.milevo.admin.data.PanelResult
import com.milevo.admin.data.dto.PortalUserView

/** 删除（成功后返回上级，交由本地 opBusyState 保护重复触发）。 */
internal suspend fun runDeleteOp(
    context: Context,
    onBack: () -> Unit,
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
    context.getString(R.string.pu_op_deleted),
    false,
    onBack,
    op = { ops.delete(uid) },
)
