/*
 * Serializable route stats that map snake_case keys onto a degrade count and per-layer hit counts,
 * which default to zero or empty when absent.
 */
package com.milevo.admin.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GenericRouteStats(
    @SerialName("degrades_24h") val degrades24h: Long = 0L,
    @SerialName("hits_by_layer") val hitsByLayer: Map<String, Long> = emptyMap()
)
