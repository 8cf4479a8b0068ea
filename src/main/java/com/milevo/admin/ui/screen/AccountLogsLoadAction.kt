/*
 * Packages the account-log load for one uid as a no-argument callback object, so it can be passed
 * wherever a plain refresh or click lambda is expected.
 */
package com.milevo.admin.ui.screen

import androidx.compose.runtime.MutableState
import com.milevo.admin.data.PanelError
import com.milevo.admin.data.dto.RequestLogEntry
import com.milevo.admin.ui.AppSession
import kotlinx.coroutines.CoroutineScope

class AccountLogsLoadAction(
    private val scope: CoroutineScope,
    private val session: AppSession,
    private val uid: String,
    private val refreshingState: MutableState<Boolean>,
    private val entriesState: MutableState<List<RequestLogEntry>>,
    private val errorState: MutableState<PanelError?>,
    private val refreshedAtState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Forwards every captured holder unchanged, so whatever loadAccountLogs writes lands in
        // the same states the screen reads.
        loadAccountLogs(scope, session, uid, refreshingState, entriesState, errorState, refreshedAtState)
    }
}
