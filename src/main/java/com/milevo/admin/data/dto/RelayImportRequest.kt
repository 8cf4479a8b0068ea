/*
 * Serializable request body with base and key strings, each defaulting when the field is absent
 * from input.
 */
package com.milevo.admin.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class RelayImportRequest(
    val base: String = "",
    val key: String = "",
)
