package com.milevo.admin.data.dto

import kotlinx.serialization.Serializable

/** 重置门户用户 Key 的响应：新的明文 key（仅此一次可见）。 */
@Serializable
data class PortalUserResetResponse(
    val key: String = "",
)
