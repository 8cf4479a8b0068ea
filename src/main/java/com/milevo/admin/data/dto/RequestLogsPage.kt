/*
 * Serializable page of request log entries and a limit; absent fields decode to an empty list and
 * 0.
 */
package com.milevo.admin.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class RequestLogsPage(
    val entries: List<RequestLogEntry> = emptyList(),
    val limit: Int = 0
)
