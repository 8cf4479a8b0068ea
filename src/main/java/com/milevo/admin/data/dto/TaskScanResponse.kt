package com.milevo.admin.data.dto

import kotlinx.serialization.Serializable

/**
 * Result of scanning every account's growth tasks; a body without "accounts" decodes to an empty
 * list.
 */
@Serializable
data class TaskScanResponse(
    val accounts: List<ScanAccount> = emptyList(),
)
