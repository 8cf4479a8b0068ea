package com.milevo.admin.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * ZCode OAuth poll reply. status: pending / ready / failed; on ready it carries the linked
 * account, and provider names the station (zai / bigmodel).
 */
@Serializable
data class ZcodePollResponse(
    val status: String = "",
    val message: String? = null,
    val uid: String? = null,
    val nickname: String? = null,
    val credits: Long? = null,
    @SerialName("credits_total") val creditsTotal: Long? = null,
    val provider: String? = null,
)
