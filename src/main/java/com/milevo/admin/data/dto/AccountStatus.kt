package com.milevo.admin.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Per-account live status. */
@Serializable
data class AccountStatus(
    val uid: String = "",
    val nickname: String? = null,
    val credits: Long = 0,
    @SerialName("credits_total") val creditsTotal: Long? = null,
    @SerialName("credits_expiring") val creditsExpiring: Long? = null,
    @SerialName("credits_earliest_expiry") val creditsEarliestExpiry: String? = null,
    @SerialName("credits_earliest_remaining") val creditsEarliestRemaining: Long? = null,
    val cooling: Boolean = false,
    // Why the cooldown was set.
    @SerialName("cool_kind") val coolKind: String? = null,
    @SerialName("cool_remaining_sec") val coolRemainingSec: Long? = null,
    val until: String? = null,
    val reason: String? = null,
    @SerialName("soft_streak") val softStreak: Int? = null,
    /** Per-model rate limits currently recorded. */
    @SerialName("rate_limited_models") val rateLimitedModels: List<RateLimitedModelRow>? = null,
    val realm: String? = null,
    val channel: String? = null,
    val owner: String? = null,
    val proxy: String? = null,
    // Which endpoint provider this account calls.
    @SerialName("zcode_provider") val zcodeProvider: String? = null,
    val enterprise: Boolean = false,
    val disabled: Boolean = false,
    @SerialName("disabled_reason") val disabledReason: String? = null,
    // Paused account, distinct from `disabled`.
    val paused: Boolean = false,
    @SerialName("success_count") val successCount: Long? = null,
    @SerialName("err_total") val errTotal: Long? = null,
    @SerialName("last_success") val lastSuccess: String? = null,
    @SerialName("last_err") val lastErr: String? = null,
    @SerialName("checkin_done") val checkinDone: Boolean = false,
    // Cumulative token usage and estimated cost for this account.
    @SerialName("token_usage") val tokenUsage: TokenUsageStatus? = null,
    // Per-model cost breakdown.
    @SerialName("model_costs") val modelCosts: List<ModelCostRow>? = null,
    // Consecutive fail streak and degrade cooldown deadline.
    @SerialName("consecutive_fails") val consecutiveFails: Int = 0,
    @SerialName("degrade_until") val degradeUntil: String? = null,
    // In-flight request count and circuit-breaker state: `breaker_fails`
    // counts consecutive failures, `breaker_until` is the trip deadline.
    @SerialName("in_flight") val inFlight: Int = 0,
    @SerialName("breaker_fails") val breakerFails: Int = 0,
    @SerialName("breaker_until") val breakerUntil: String? = null,
)
