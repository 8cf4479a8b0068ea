package com.milevo.admin.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 单账号动作的统一响应；未返回的字段为 null。 */
@Serializable
data class AccountOpResult(
    val ok: Boolean = false,
    @SerialName("checkin_done") val checkinDone: Boolean? = null,
    @SerialName("checkin_message") val checkinMessage: String? = null,
    val enterprise: Boolean? = null,
    val credits: Long? = null,
    @SerialName("credits_total") val creditsTotal: Long? = null,
    val supported: Boolean? = null,
    val notice: String? = null,
    @SerialName("balance_error") val balanceError: String? = null,
    @SerialName("file_error") val fileError: String? = null,
    val channel: String? = null,
)
