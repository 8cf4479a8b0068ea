package com.milevo.admin.data.authflow

/**
 * 授权流程要素
 */
data class AuthChannelRef(
    /** 渠道 key */
    val key: String,

    /** 厂商 id（按此分派协议） */
    val provider: String,

    /** 套餐代号，可空 */
    val realm: String?,
)
