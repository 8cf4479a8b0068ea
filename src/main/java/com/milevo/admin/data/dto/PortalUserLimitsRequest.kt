/*
 * Carries optional rpm_limit and max_concurrent values under those JSON keys; either may be null
 * when unset.
 */
package com.milevo.admin.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PortalUserLimitsRequest(
    @SerialName("rpm_limit") val rpmLimit: Int? = null,
    @SerialName("max_concurrent") val maxConcurrent: Int? = null,
)
