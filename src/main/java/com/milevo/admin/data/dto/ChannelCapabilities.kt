package com.milevo.admin.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Capability flags of a channel, serialized under capitalized JSON keys.
 */
@Serializable
data class ChannelCapabilities(
    @SerialName("Chat") val chat: Boolean = false,
    @SerialName("Balance") val balance: Boolean = false,
    @SerialName("Checkin") val checkin: Boolean = false,
    @SerialName("Tasks") val tasks: Boolean = false,
    @SerialName("Travel") val travel: Boolean = false,
    @SerialName("Keepalive") val keepalive: Boolean = false,
)
