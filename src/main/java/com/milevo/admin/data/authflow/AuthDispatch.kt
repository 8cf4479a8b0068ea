package com.milevo.admin.data.authflow

/**
 * 分派结果
 */
sealed interface AuthDispatch {
    /** 可处理：协议 + 起始请求体 */
    data class Supported(val protocol: AuthProtocol, val startBody: AuthStartBody) : AuthDispatch

    /** 不可处理：附原因 */
    data class Unsupported(val reason: String) : AuthDispatch
}
