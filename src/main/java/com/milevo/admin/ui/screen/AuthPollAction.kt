package com.milevo.admin.ui.screen

import androidx.compose.runtime.MutableState

import com.milevo.admin.data.PanelError
import com.milevo.admin.data.PanelResult
import com.milevo.admin.ui.AppSession

private class AuthPollAction(
    private val session: AppSession,
    private val live: AuthAttempt,
    private val attempt: MutableState<AuthAttempt?>,
    private val networkTrouble: MutableState<Boolean>,
) {
    suspend operator fun invoke(): PanelResult<String> {
        val result =
            session.pollAuthFlow(live.start.protocol, live.start.handle)
        // A replaced attempt's late poll must not overwrite the current banner. The result is
        // still returned, so the poller sees it.
        if (attempt.value === live) {
            networkTrouble.value =
                result is PanelResult.Err &&
                    result.error is PanelError.NetworkError
        }
        return result
    }
}
