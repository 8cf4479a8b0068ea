package com.milevo.admin.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 总览响应。所有字段都有默认值，响应中缺失的字段取默认值。
 */
@Serializable
data class OverviewResponse(
    val service: String = "",
    val version: String = "",
    @SerialName("uptime_sec") val uptimeSec: Long = 0,
    @SerialName("auth_required") val authRequired: Boolean = false,
    @SerialName("redis_mode") val redisMode: String = "",
    @SerialName("sticky_sessions") val stickySessions: Int = 0,
    val total: Int = 0,
    val healthy: Int = 0,
    val cooling: Int = 0,
    val disabled: Int = 0,
    val paused: Int = 0,
    @SerialName("in_flight_full") val inFlightFull: Int = 0,
    @SerialName("portal_enabled") val portalEnabled: Boolean = false,
    @SerialName("portal_user_count") val portalUserCount: Int = 0,
    @SerialName("portal_path") val portalPath: String = "",
    val accounts: List<AccountStatus> = emptyList(),
    @SerialName("model_locks") val modelLocks: List<ModelLockRow>? = null,
    @SerialName("generic_route") val genericRoute: GenericRouteStats? = null,

    // 可选字段，响应中没有时为 null。
    @SerialName("api_version") val apiVersion: Int? = null,
    val capabilities: ServerCapabilities? = null,
    val readonly: Boolean? = null,
)
