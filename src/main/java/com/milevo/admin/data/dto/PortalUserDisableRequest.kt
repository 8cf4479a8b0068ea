package com.milevo.admin.data.dto

import kotlinx.serialization.Serializable

/**
 * 禁用/启用门户用户的请求体。
 */
@Serializable
data class PortalUserDisableRequest(
    val disabled: Boolean? = null,
)
