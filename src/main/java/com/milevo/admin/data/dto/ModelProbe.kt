package com.milevo.admin.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A probe record for a single model.
 *  `claimed` — the context limit the model advertises; `measured` — the measured limit;
 *  `verdict` — the probe outcome, e.g. [VERDICT_CLAMPED] or [VERDICT_AT_LEAST]; `note` — human-readable
 *  description of the result; `source` — where the probe data came from. */
@Serializable
data class ModelProbe(
    val claimed: Long? = null,
    val measured: Long? = null,
    val verdict: String = "",
    val note: String = "",
    @SerialName("tested_at") val testedAt: String = "",
    val source: String = "",
)
