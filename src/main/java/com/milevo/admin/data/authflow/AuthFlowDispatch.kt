package com.milevo.admin.data.authflow

/**
 * 授权流程分派入口
 *
 * 按 provider 经 [AuthProtocols] 查协议族；查不到或起始请求体不可用 → `Unsupported`；
 * 否则 → `Supported`，携带协议与 [AuthFlowStartBodies] 生成的起始请求体。
 */
object AuthFlowDispatch {

    /**
     * 分派
     *
     * @param channel 渠道要素
     * @return 协议 + 起始请求体，或不可处理的原因
     */
    fun resolve(channel: AuthChannelRef): AuthDispatch {
        // A blank provider is shown as （空） so the reason text is never empty.
        val protocol = AuthProtocols.forProvider(channel.provider)
            ?: return AuthDispatch.Unsupported(
                "未知协议族：${channel.provider.ifBlank { "（空）" }}",
            )

        // A body-level Unsupported keeps its own reason, so Supported never holds an Unsupported
        // body.
        return when (val body = AuthFlowStartBodies.build(protocol, channel)) {
            is AuthStartBody.Unsupported -> AuthDispatch.Unsupported(body.reason)
            else -> AuthDispatch.Supported(protocol, body)
        }
    }
}
