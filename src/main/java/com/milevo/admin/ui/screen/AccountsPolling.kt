package com.milevo.admin.ui.screen

import androidx.compose.runtime.MutableState
import com.milevo.admin.data.PanelError
import com.milevo.admin.data.PanelResult
import com.milevo.admin.ui.AppSession
import kotlinx.coroutines.delay

private suspend fun pollAccountsErrors(session: AppSession, error: MutableState<PanelError?>) {
    session.loadChannels()
    // Each success clears the shown error; the loop ends only when the coroutine is cancelled
    // during delay.
    while (true) when (val refresh = session.refreshOverview()) {
        is PanelResult.Ok -> error.value = null
        is PanelResult.Err -> error.value = refresh.error
    }.also { delay(5_000) } // refresh the overview every five seconds
}
