package com.milevo.admin.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A single admin request log entry. */
@Serializable
data class RequestLogEntry(
    val time: String? = null,
    @SerialName("request_id") val requestId: String = "",
    val path: String = "",
    val account: String? = null,
    val model: String? = null,
    val status: Int = 0,
    val ok: Boolean = false,
    val outcome: String = "",
    val error: String? = null,
    @SerialName("duration_ms") val durationMs: Long = 0,
    @SerialName("ttfb_ms") val ttfbMs: Long? = null,
    val attempts: Int? = null,
    @SerialName("prompt_tokens") val promptTokens: Long? = null,
    @SerialName("completion_tokens") val completionTokens: Long? = null,
    @SerialName("total_tokens") val totalTokens: Long? = null,
    val hb: Long? = null,
    val credit: Double? = null,
    @SerialName("credit_known") val creditKnown: Boolean = false,
    @SerialName("cache_hit_tokens") val cacheHitTokens: Long? = null,
    @SerialName("cache_miss_tokens") val cacheMissTokens: Long? = null,
    @SerialName("client_ip") val clientIp: String? = null,
    @SerialName("user_agent") val userAgent: String? = null,
    @SerialName("seg_prep_ms") val segPrepMs: Long? = null,
    @SerialName("seg_do_ms") val segDoMs: Long? = null,
    val channel: String? = null,
    @SerialName("upstream_status") val upstreamStatus: Int? = null,
    val route: List<RouteStep> = emptyList(),
    @SerialName("route_picked") val routePicked: String? = null,
    @SerialName("route_sticky") val routeSticky: Boolean = false,
)
