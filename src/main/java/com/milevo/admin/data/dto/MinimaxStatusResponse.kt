package com.milevo.admin.data.dto

import kotlinx.serialization.Serializable

/**
 * 状态查询响应
 * - status: 查询状态
 * - uid/nickname/updated: 账号信息与更新标记
 * - message/note: 附加说明
 * - channel: 渠道
 */
@Serializable
data class MinimaxStatusResponse(
    val status: String = "",
    val message: String? = null,
    val note: String? = null,
    val uid: String? = null,
    val nickname: String? = null,
    val updated: Boolean? = null,
    val channel: String? = null,
)
