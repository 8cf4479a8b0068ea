/*
 * Account record decoded from JSON, where missing text fields become empty strings and the growth
 * fields, read from growth and growth_error, stay null.
 */
package com.milevo.admin.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ScanAccount(
    val uid: String = "",
    val nickname: String = "",
    val growth: List<GrowthTask>? = null,
    @SerialName("growth_error") val growthError: String? = null,
)
