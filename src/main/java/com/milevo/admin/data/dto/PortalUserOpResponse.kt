/*
 * Decodes an operation result whose ok flag is false when the key is absent.
 */
package com.milevo.admin.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class PortalUserOpResponse(
    val ok: Boolean = false,
)
