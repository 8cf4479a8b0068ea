package com.milevo.admin.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One model's lock status for a single realm. */
@Serializable
data class ModelLockRow(
    val model: String = "",
    val realm: String = "",
    val total: Int = 0,
    val servable: Int = 0,
    val locked: Int = 0,
    val state: String = "",
    @SerialName("unlock_at") val unlockAt: String? = null,
    @SerialName("fully_unlock_at") val fullyUnlockAt: String? = null,
    val reason: String? = null,
)
