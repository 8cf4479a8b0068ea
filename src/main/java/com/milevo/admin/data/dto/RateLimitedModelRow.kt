/*
 * Describes one rate-limited model as a serializable row. The JSON key reset_at maps to resetAt,
 * and absent fields decode as empty strings or null.
 */
package com.milevo.admin.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RateLimitedModelRow(
    val model: String = "",
    val kind: String = "",
    val until: String? = null,
    @SerialName("reset_at")
    val resetAt: String? = null,
    val reason: String? = null,
)
