package com.milevo.admin.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Full probe report.
 *  `probes` maps each model to its [ModelProbe] result. */
@Serializable
data class ModelProbeReport(
    val probes: Map<String, ModelProbe> = emptyMap(),
    val exists: Boolean = false,
    @SerialName("updated_at") val updatedAt: String? = null,
)
