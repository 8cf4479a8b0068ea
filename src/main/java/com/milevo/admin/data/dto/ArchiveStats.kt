package com.milevo.admin.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Snapshot of the archive layer's state.
 *
 * `enabled = false` means archival is off; the other fields default to 0 / null so the UI
 * can render a clean "archive disabled" state.
 */
@Serializable
data class ArchiveStats(
    val enabled: Boolean = false,
    val dir: String? = null,
    val files: Int = 0,
    val bytes: Long = 0L,
    @SerialName("dropped_writes") val droppedWrites: Long = 0L,
    @SerialName("last_error") val lastError: String? = null,
)
