/*
 * Pairs a key string with its list of request log entries.
 */
package com.milevo.admin.ui

import com.milevo.admin.data.dto.RequestLogEntry

data class LogDay(
    val key: String,
    val entries: List<RequestLogEntry>,
)
