/*
 * Counts of log entries, with how many failed or were interrupted.
 */
package com.milevo.admin.ui

data class LogBucket(
    val count: Int,
    val failed: Int,
    val interrupted: Int,
)
