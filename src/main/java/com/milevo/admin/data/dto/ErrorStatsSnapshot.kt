/*
 * Serializable ErrStat list plus window and updated fields; keys missing from input decode to
 * empty or zero.
 */
package com.milevo.admin.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class ErrorStatsSnapshot(
    val stats: List<ErrStat> = emptyList(),
    val window: Int = 0,
    val updated: String = ""
)
