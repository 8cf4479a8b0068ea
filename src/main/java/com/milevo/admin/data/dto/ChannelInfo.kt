package com.milevo.admin.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON missing any key still decodes; a channel without "enabled"
 * reads as disabled.
 */
@Serializable
data class ChannelInfo(
    val key: String = "",
    val provider: String = "",
    @SerialName("display_name") val displayName: String = "",
    val description: String = "",
    /**
     * Optional subtype of the channel; `null` when the channel has none.
     */
    val realm: String? = null,
    @SerialName("add_methods") val addMethods: List<String> = emptyList(),
    val enabled: Boolean = false,
    val capabilities: ChannelCapabilities = ChannelCapabilities(),
)
