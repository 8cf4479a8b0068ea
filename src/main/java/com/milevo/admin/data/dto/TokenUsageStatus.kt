package com.milevo.admin.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Cumulative token usage of one account and its estimated cost; absent counters read as 0. */
@Serializable
data class TokenUsageStatus(
    @SerialName("prompt_tokens") val promptTokens: Long = 0,
    @SerialName("completion_tokens") val completionTokens: Long = 0,
    @SerialName("total_tokens") val totalTokens: Long = 0,
    val requests: Long = 0,
    @SerialName("est_cost") val estCost: Double = 0.0,
)
