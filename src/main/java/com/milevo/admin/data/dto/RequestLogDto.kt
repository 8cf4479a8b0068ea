/*
 * Reports a log entry's credit only when creditKnown is set: known but null becomes 0.0, and
 * unknown gives null.
 */
package com.milevo.admin.data.dto

fun RequestLogEntry.creditValue(): Double? = if (creditKnown) (credit ?: 0.0) else null
