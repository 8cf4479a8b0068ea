/*
 * Decodes a run log payload, and a missing entries field becomes an empty list.
 */
package com.milevo.admin.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class RunLogSnapshot(
    val entries: List<RunLogEntry> = emptyList(),
)
