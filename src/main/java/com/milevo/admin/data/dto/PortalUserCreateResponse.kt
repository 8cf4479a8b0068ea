package com.milevo.admin.data.dto

import kotlinx.serialization.Serializable

/** 创建门户用户的响应:user 视图 + portal key。 */
@Serializable
data class PortalUserCreateResponse(
    val user: PortalUserView? = null,
    val key: String = "",
)
