package com.milevo.admin.ui.screen

import androidx.compose.runtime.MutableState

import com.milevo.admin.data.PanelError
import com.milevo.admin.data.PanelResult
import com.milevo.admin.ui.AppSession

/** 装载「添加账号」渠道目录，成功时清除错误，失败时记录错误。 */
suspend fun loadAddAccountChannels(
    session: AppSession, loading: MutableState<Boolean>, error: MutableState<PanelError?>,
) {
    loading.value = true
    // finally clears loading even if loadChannels throws or is cancelled; error then keeps its
    // previous value.
    try {
        when (val r = session.loadChannels()) {
            is PanelResult.Ok -> error.value = null
            is PanelResult.Err -> error.value = r.error
        }
    } finally { loading.value = false }
}
