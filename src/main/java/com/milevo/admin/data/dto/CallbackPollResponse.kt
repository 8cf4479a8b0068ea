package com.milevo.admin.data.dto

import kotlinx.serialization.Serializable

/**
 * Qoder / Qianwen callback poll reply. status: waiting / success / denied / expired; on success it
 * carries the linked account and its region.
 */
@Serializable
data class CallbackPollResponse(
    val status: String = "",
    val message: String? = null,
    val note: String? = null,
    val uid: String? = null,
    val nickname: String? = null,
    val region: String? = null,
)
