/*
 * Holds the channel entries read from a serialized registry payload.
 */
package com.milevo.admin.data.dto

import kotlinx.serialization.Serializable

/**
 * A missing channels field decodes to an empty list.
 */
@Serializable
data class ChannelRegistry(
    val channels: List<ChannelInfo> = emptyList(),
)
