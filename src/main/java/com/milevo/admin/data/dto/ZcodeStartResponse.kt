package com.milevo.admin.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire shape of the zcode OAuth start response.
 *
 * Carries the [authorizeUrl] to open, the [flowId] identifying the flow
 * and an optional [expiresIn]. Every field has a default, so a missing
 * key decodes to `ok=false` and empty strings.
 */
@Serializable
data class ZcodeStartResponse(
    val ok: Boolean = false,
    @SerialName("authorize_url") val authorizeUrl: String = "",
    @SerialName("flow_id") val flowId: String = "",
    @SerialName("expires_in") val expiresIn: Int? = null,
)
