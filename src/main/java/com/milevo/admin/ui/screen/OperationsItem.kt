package com.milevo.admin.ui.screen

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.milevo.admin.data.dto.AccountOp
import com.milevo.admin.data.dto.ChannelCapabilities
import com.milevo.admin.ui.AppSession
import kotlinx.coroutines.CoroutineScope

/**
 * Operation-panel item. It wires the operation runner and the remove confirmation request,
 * so the list block only needs the scope, the shared state, and the capabilities.
 */
internal class OperationsItem(
    private val capabilities: ChannelCapabilities,
    private val session: AppSession,
    private val scope: CoroutineScope,
    private val uid: String,
    private val showMessage: (String) -> Unit,
    private val context: Context,
    private val onBack: () -> Unit,
    private val opBusy: MutableState<Boolean>,
    private val confirmRemove: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Content() {
        val readOnly = session.readOnlyMode
        // Operations are disabled while one is in flight; the runner sets and clears the same
        // opBusy state.
        val canOperate = !opBusy.value
        // The lambda is rebuilt only when one of these keys changes, so the one passed down stays
        // stable across recompositions.
        val runOp = remember(scope, session, uid, showMessage, context, onBack) {
            { op: AccountOp ->
                scope.runOperation(
                    opBusy = opBusy,
                    session = session,
                    uid = uid,
                    showMessage = showMessage,
                    context = context,
                    onBack = onBack,
                    op = op
                )
                // Makes the lambda return Unit whatever runOperation returns, so it fits
                // (AccountOp) -> Unit.
                Unit
            }
        }
        // Removal is not run here; this only raises the confirmation flag.
        val onRequestRemove = remember { { confirmRemove.value = true } }
        OperationsSection(
            capabilities = capabilities,
            readOnly = readOnly,
            canOperate = canOperate,
            runOp = runOp,
            onRequestRemove = onRequestRemove
        )
    }
}
