package com.milevo.admin.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Dynamic model catalog DTO.
 *
 * `fetchErrors` maps to the snake_case JSON key `fetch_errors`; all fields have defaults so a
 * response that omits some never breaks parsing.
 */
@Serializable
data class ModelCatalogResponse(
    val ok: Boolean = false,
    val models: List<ModelCatalogEntry> = emptyList(),
    val channels: List<ModelCatalogChannel> = emptyList(),
    @SerialName("fetch_errors") val fetchErrors: List<String> = emptyList(),
)
