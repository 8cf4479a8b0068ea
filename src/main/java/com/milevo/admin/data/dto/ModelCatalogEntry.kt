package com.milevo.admin.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 模型目录的单条目。
 *
 * 所有字段都带默认值，JSON 中缺失的字段会回落到声明的默认值。
 */
@Serializable
data class ModelCatalogEntry(
    val id: String = "",
    val name: String = "",
    @SerialName("can_disable_thinking") val canDisableThinking: Boolean = false,
    @SerialName("supports_reasoning") val supportsReasoning: Boolean = false,
    @SerialName("supports_images") val supportsImages: Boolean = false,
    @SerialName("supports_tool_call") val supportsToolCall: Boolean = false,
    val credits: String? = null,
    @SerialName("promo_factor") val promoFactor: Double? = null,
    @SerialName("promo_credits") val promoCredits: String? = null,
    @SerialName("promo_label") val promoLabel: String? = null,
    @SerialName("promo_note") val promoNote: String? = null,
    @SerialName("context_length") val contextLength: Long = 0,
    @SerialName("max_output_tokens") val maxOutputTokens: Long? = null,
    @SerialName("supported_efforts") val supportedEfforts: List<String>? = null,
    @SerialName("default_effort") val defaultEffort: String? = null,
    val description: String = "",
    val tags: List<String> = emptyList(),
    val vendor: String = "",
    @SerialName("is_default") val isDefault: Boolean = false,
    @SerialName("only_reasoning") val onlyReasoning: Boolean = false,
    @SerialName("reasoning_effort") val reasoningEffort: String = "",
    @SerialName("reasoning_summary") val reasoningSummary: String = "",
    @SerialName("max_allowed_size") val maxAllowedSize: Long? = null,
    val channel: String? = null,
    @SerialName("channel_name") val channelName: String? = null,
    val site: String? = null,
)
