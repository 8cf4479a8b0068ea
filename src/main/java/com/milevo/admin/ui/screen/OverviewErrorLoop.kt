package com.milevo.admin.ui.screen

import androidx.compose.runtime.MutableState

import com.milevo.admin.data.PanelError
import com.milevo.admin.data.PanelResult
import com.milevo.admin.ui.AppSession

import kotlinx.coroutines.delay

private suspend fun overviewErrorLoop(
    session: AppSession,
    error: MutableState<PanelError?>
) {
    // This loop never returns by itself and stops only when its coroutine is cancelled.
    while (true) {
        // A successful refresh clears any earlier error, so only the latest outcome is kept.
        when (val result = session.refreshOverview()) {
            is PanelResult.Ok -> error.value = null
            is PanelResult.Err -> error.value = result.error
        }
        delay(5_000L)
    }
}
