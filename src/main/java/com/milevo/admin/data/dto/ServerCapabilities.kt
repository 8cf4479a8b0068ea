/*
 * Flags for optional server features, each absent field decoding as false.
 */
package com.milevo.admin.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Three keys use snake_case names via SerialName.
 */
@Serializable
data class ServerCapabilities(
    val pagination: Boolean = false,
    @SerialName("config_etag") val configEtag: Boolean = false,
    @SerialName("readonly_key") val readonlyKey: Boolean = false,
    @SerialName("account_proxy") val accountProxy: Boolean = false,
)
