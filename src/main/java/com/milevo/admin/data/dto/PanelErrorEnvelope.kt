/*
 * Error reply body whose nullable fields keep absent values distinct from false or empty.
 */
package com.milevo.admin.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class PanelErrorEnvelope(
    val ok: Boolean? = null,
    val error: String? = null,
)
