package com.milevo.admin.data.dto

/** Go's zero-value time. */
const val GO_ZERO_TIME = "0001-01-01T00:00:00Z"

/** Filters Go's zero-value time sentinel. Returns null for null input and empty strings. */
fun String?.takeIfNotGoZeroTime(): String? =
    takeIf { it != null && it != GO_ZERO_TIME && it.isNotEmpty() }
