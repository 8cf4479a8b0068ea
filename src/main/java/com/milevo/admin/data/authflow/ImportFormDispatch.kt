package com.milevo.admin.data.authflow

/**
 * 按 channel 协议族选导入表单形态的派发入口。纯函数，无 IO。
 */
object ImportFormDispatch {
    /**
     * provider → [ImportDispatch]。
     *
     * - cockpit → [ImportFormKind.TextJson]（JSON 文本框）
     * - relay → [ImportFormKind.FieldForm]（字段表单）
     * - 其它 → [ImportDispatch.Unsupported]，[ImportDispatch.Unsupported.reason] 带「未知导入协议族：X」，
     *   空白 provider 显示为「（空）」。
     */
    fun resolve(channel: AuthChannelRef): ImportDispatch =
        when (val kind = ImportProtocols.forProvider(channel.provider)) {
            // Any provider other than relay or cockpit lands here after trim and lowercase. The
            // label shows the raw, untrimmed provider. A blank one shows as 「（空）」 so the label
            // never ends empty.
            null -> ImportDispatch.Unsupported(
                "未知导入协议族：${channel.provider.ifBlank { "（空）" }}",
            )
            else -> ImportDispatch.Supported(kind)
        }
}
