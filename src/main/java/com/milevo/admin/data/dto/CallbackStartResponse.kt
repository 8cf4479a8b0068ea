/*
 * Carries the decoded JSON reply to a callback start request, mapping snake_case keys onto
 * properties.
 */
package com.milevo.admin.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode to the defaults, so an absent ok reads as false and expiresIn as null.
 */
@Serializable
data class CallbackStartResponse(
    val ok: Boolean = false,
    val state: String = "",
    @SerialName("auth_url") val authUrl: String = "",
    @SerialName("expires_in") val expiresIn: Int? = null,
)
