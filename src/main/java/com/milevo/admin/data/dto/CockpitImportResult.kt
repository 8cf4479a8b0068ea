package com.milevo.admin.data.dto

import kotlinx.serialization.Serializable

/**
 * Result of a cockpit JSON import: how many entries the text held, how many were imported (added
 * or refreshed), how many were skipped, and one message per rejected entry.
 */
@Serializable
data class CockpitImportResult(
    val total: Int = 0,
    val imported: Int = 0,
    val skipped: Int = 0,
    val errors: List<String> = emptyList(),
)
