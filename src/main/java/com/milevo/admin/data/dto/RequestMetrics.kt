package com.milevo.admin.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Proxy request metrics snapshot.
 *
 * Lifetime counters (counted from [startedAt]), the recent requests and an
 * archive summary.
 */
@Serializable
data class RequestMetrics(
    @SerialName("started_at") val startedAt: String? = null,
    val completed: Long = 0,
    @SerialName("in_flight") val inFlight: Long = 0,
    val succeeded: Long = 0,
    val failed: Long = 0,
    @SerialName("success_rate") val successRate: Double = 0.0,
    @SerialName("http_success_rate") val httpSuccessRate: Double = 0.0,
    @SerialName("avg_duration_ms") val avgDurationMs: Double = 0.0,
    val recent: List<RequestLogEntry> = emptyList(),
    val archive: ArchiveStats = ArchiveStats(),
)
