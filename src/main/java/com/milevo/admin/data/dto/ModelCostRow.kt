package com.milevo.admin.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One model's cost per 1k figure. */
@Serializable
data class ModelCostRow(
    val model: String = "",
    @SerialName("cost_per_1k") val costPer1k: Double = 0.0,
    @SerialName("last_seen") val lastSeen: String? = null,
    val samples: Int? = null,
)
