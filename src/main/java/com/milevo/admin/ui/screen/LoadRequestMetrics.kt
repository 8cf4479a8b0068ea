/*
 * Fetches request metrics from the session at most once per success and stores them in Compose
 * state; a failure only sets the error, leaving metrics null so a later call retries.
 */
package com.milevo.admin.ui.screen

import androidx.compose.runtime.MutableState
import com.milevo.admin.data.PanelError
import com.milevo.admin.data.PanelResult
import com.milevo.admin.data.dto.RequestMetrics
import com.milevo.admin.ui.AppSession

internal suspend fun loadRequestMetrics(
    session: AppSession,
    metrics: MutableState<RequestMetrics?>,
    metricsError: MutableState<PanelError?>,
) {
    // Metrics already loaded, so the network call is skipped.
    if (metrics.value != null) return
    when (val result = session.requestMetrics()) {
        is PanelResult.Ok -> {
            metrics.value = result.value
            metricsError.value = null
        }
        is PanelResult.Err -> metricsError.value = result.error
    }
}
