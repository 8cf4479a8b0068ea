/*
 * Serializable response whose fields all have defaults, so absent JSON keys decode as false, zero
 * or null.
 */
package com.milevo.admin.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class TaskQueueRunResponse(
    val ok: Boolean = false,
    val started: Boolean = false,
    val total: Int = 0,
    val seq: Int = 0,
    val message: String? = null,
)
