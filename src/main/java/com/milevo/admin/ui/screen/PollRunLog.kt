/*
 * Polls the run log snapshot every five seconds, merging each snapshot's entries into the current
 * list through diffRunLogSnapshot and keeping its items.
 */
package com.milevo.admin.ui.screen

import androidx.compose.runtime.MutableState
import com.milevo.admin.data.PanelError
import com.milevo.admin.data.PanelResult
import com.milevo.admin.ui.AppSession
import kotlinx.coroutines.delay

internal suspend fun pollRunLog(
    session: AppSession,
    items: MutableState<List<RunLogItem>>,
    error: MutableState<PanelError?>,
    loadedOnce: MutableState<Boolean>,
) {
    while (true) {
        when (val result = session.runLogSnapshot()) {
            is PanelResult.Ok -> {
                items.value = diffRunLogSnapshot(items.value, result.value.entries).items
                error.value = null
            }
            is PanelResult.Err -> error.value = result.error
        }
        // Set after every attempt, success or failure, so the screen knows a first load finished
        // even if it failed.
        loadedOnce.value = true
        delay(5_000)
    }
}
