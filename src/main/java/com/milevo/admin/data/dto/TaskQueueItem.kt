/*
 * Serializable queue entry whose string fields all default to empty when absent from input.
 */
package com.milevo.admin.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class TaskQueueItem(
    val uid: String = "",
    val nickname: String = "",
    val kind: String = "",
    val code: String = "",
    val status: String = "",
    val message: String = "",
)
