/*
 * Aggregates log outcome counts, success rate, average succeeded duration and credit sum.
 */
package com.milevo.admin.ui

data class LogsWindow(
    val total: Int,
    val succeeded: Int,
    val failed: Int,
    val interrupted: Int,
    val successRatePercent: Double,
    val avgSucceededDurationMs: Long,
    val creditSum: Double,
    val hasCredit: Boolean,
)
