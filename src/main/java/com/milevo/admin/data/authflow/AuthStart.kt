package com.milevo.admin.data.authflow

/**
 * 发起响应（统一域表达）。
 *
 * app 打开 [launchUrl]，随后轮询 handle；设备码类协议可额外携带 [userCode] /
 * [verificationUri] / [verificationUriComplete]。
 */
data class AuthStart(
    val protocol: AuthProtocol,
    val handle: String,
    val authUrl: String,
    val userCode: String? = null,
    val verificationUri: String? = null,
    val verificationUriComplete: String? = null,
    val expiresInSeconds: Int? = null,
    val intervalSeconds: Int? = null,
    /** 来源 provider。 */
    val channelKey: String,
) {
    /**
     * app 打开浏览器的目标 URL。优先用非空白的 [verificationUriComplete]；
     * 缺失则退回 [authUrl]。
     */
    val launchUrl: String get() = verificationUriComplete?.takeIf { it.isNotBlank() } ?: authUrl
}
