/*
 * Serializable start response; each field falls back to its default when missing during decoding.
 */
package com.milevo.admin.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class WorkbuddyStartResponse(
    val ok: Boolean = false,
    val url: String = "",
    val state: String = "",
    val realm: String = "",
)
