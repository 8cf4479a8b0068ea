/*
 * Decoded panel configuration reply carrying a success flag, a path and untyped JSON config.
 */
package com.milevo.admin.data.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class PanelConfigResponse(
    val ok: Boolean = false,
    val path: String = "",
    val config: JsonObject = JsonObject(emptyMap()),
)
