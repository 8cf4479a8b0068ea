package com.milevo.admin.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Request body for creating a portal user */
@Serializable
data class PortalUserCreateRequest(
    val name: String,
    val budget: Double? = null,
    @SerialName("rpm_limit")
    val rpmLimit: Int? = null,
    @SerialName("max_concurrent")
    val maxConcurrent: Int? = null,
    val models: List<String>? = null
)
