package com.milevo.admin.data.authflow

/**
 * 账号简要信息
 */
data class AuthAccountBrief(
    /** 账号 uid */
    val uid: String,

    /** 昵称 */
    val nickname: String? = null,

    /** 余额 */
    val creditsRemaining: Long? = null,

    /** 余额总量 */
    val creditsTotal: Long? = null,

    /** 套餐代号 */
    val realm: String? = null,

    /** 备注 */
    val checkinMessage: String? = null,
)
