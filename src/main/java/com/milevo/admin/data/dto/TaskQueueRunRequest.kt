/*
 * Serializable request body carrying concurrency (default 1) and a growth flag (default false).
 */
package com.milevo.admin.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class TaskQueueRunRequest(
    val concurrency: Int = 1,
    val growth: Boolean = false,
)
