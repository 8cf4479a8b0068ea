/*
 * Holds an optional, nullable list of model names under the key models.
 */
package com.milevo.admin.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class PortalUserModelsRequest(
    val models: List<String>? = null,
)
