package com.milevo.admin.data.authflow

/**
 * provider → 导入表单形态的派发。
 *
 * 只决定**用什么表单**（字段 vs 文本框）。
 *
 * 纯函数、无 IO。输入为 provider 字符串（trim + lowercase 后比较，与 AuthProtocols 同风格）。
 */
object ImportProtocols {

    /** 返回 provider 对应的导入形态；无导入表单返回 null。 */
    fun forProvider(provider: String): ImportFormKind? = when (provider.trim().lowercase()) {
        "relay" -> ImportFormKind.FieldForm
        "cockpit" -> ImportFormKind.TextJson
        else -> null
    }
}
