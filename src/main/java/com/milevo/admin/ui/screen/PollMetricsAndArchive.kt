/*
 * Polls request metrics every ten seconds and, when those metrics report the archive as enabled,
 * also fetches up to ten request log entries. Metrics and archive each keep their own value and
 * error state. A metrics failure sets only its error and leaves the archive states as they were.
 * The loop runs until its coroutine is cancelled.
 */
package com.milevo.admin.ui.screen

import androidx.compose.runtime.MutableState
import com.milevo.admin.data.PanelError
import com.milevo.admin.data.PanelResult
import com.milevo.admin.data.dto.RequestLogEntry
import com.milevo.admin.data.dto.RequestMetrics
import com.milevo.admin.ui.AppSession
import kotlinx.coroutines.delay

internal suspend fun pollMetricsAndArchive(
    session: AppSession,
    metrics: MutableState<RequestMetrics?>,
    metricsError: MutableState<PanelError?>,
    archiveEntries: MutableState<List<RequestLogEntry>?>,
    archiveError: MutableState<PanelError?>,
) {
    while (true) {
        when (val result = session.requestMetrics()) {
            is PanelResult.Ok -> {
                metrics.value = result.value
                metricsError.value = null
                // Archive state follows the metrics just fetched, so turning the archive on or off
                // shows up on the next tick.
                if (result.value.archive.enabled) {
                    when (val logs = session.requestLogs(limit = 10)) {
                        is PanelResult.Ok -> {
                            archiveEntries.value = logs.value.entries
                            archiveError.value = null
                        }
                        is PanelResult.Err -> archiveError.value = logs.error
                    }
                } else {
                    // Archive disabled: clear both entries and error so no stale rows or message
                    // remain.
                    archiveEntries.value = null
                    archiveError.value = null
                }
            }
            is PanelResult.Err -> metricsError.value = result.error
        }
        delay(10_000)
    }
}
