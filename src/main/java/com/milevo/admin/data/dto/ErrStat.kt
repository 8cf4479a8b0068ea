package com.milevo.admin.data.dto

import kotlinx.serialization.Serializable

/**
 * One aggregated group of errors.
 */
@Serializable
data class ErrStat(
    val uid: String = "",
    val kind: String = "",
    val code: String? = null,
    val count: Int = 0,
    val last: String = "",
    val sev: String = "warn",
    val until: String? = null,
    val model: String? = null,
    val sample: String? = null
)
