package com.milevo.admin.data.authflow

/**
 * 单次轮询的判定信号。
 */
sealed interface AuthPollSignal {

    /** 挂起，继续等下一轮。 */
    data class Waiting(val message: String? = null) : AuthPollSignal

    /** 授权完成，携带新账号摘要。 */
    data class Succeeded(val account: AuthAccountBrief) : AuthPollSignal

    /** 凭据已过期 / 会话无效，需重新发起。 */
    data class Expired(val message: String? = null) : AuthPollSignal

    /** 失败，携带可选消息。 */
    data class Failure(val message: String? = null) : AuthPollSignal
}
