/*
 * Refreshes error statistics into Compose state every ten seconds; the loop never returns and
 * stops only when its coroutine is cancelled.
 */
package com.milevo.admin.ui.screen

import androidx.compose.runtime.MutableState
import com.milevo.admin.data.PanelError
import com.milevo.admin.data.PanelResult
import com.milevo.admin.data.dto.ErrorStatsSnapshot
import com.milevo.admin.ui.AppSession
import kotlinx.coroutines.delay

internal suspend fun pollErrorStats(
    session: AppSession,
    errStats: MutableState<ErrorStatsSnapshot?>,
    errStatsError: MutableState<PanelError?>,
) {
    while (true) {
        // On failure the last good snapshot is kept, so the screen can show stale stats beside the
        // error.
        when (val result = session.errorStats()) {
            is PanelResult.Ok -> {
                errStats.value = result.value
                errStatsError.value = null
            }
            is PanelResult.Err -> errStatsError.value = result.error
        }
        // Ten seconds between polls, measured after each fetch completes.
        delay(10_000)
    }
}
