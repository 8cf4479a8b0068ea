/*
 * Holds one decoded backend poll reply using kotlinx.serialization, and every property has a
 * default, so a reply that omits keys still decodes, with done set to false.
 */
package com.milevo.admin.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only credits_total and checkin_message are given explicit JSON names; the other keys must match
 * the property names exactly.
 */
@Serializable
data class WorkbuddyPollResponse(
    val done: Boolean = false,
    val message: String? = null,
    val uid: String = "",
    val nickname: String? = null,
    val realm: String? = null,
    /** 后端返回的当前积分(credits) */
    val credits: Long? = null,
    /** 后端返回的积分总额 */
    @SerialName("credits_total") val creditsTotal: Long? = null,
    /** 后端返回的签到消息 */
    @SerialName("checkin_message") val checkinMessage: String? = null,
)
