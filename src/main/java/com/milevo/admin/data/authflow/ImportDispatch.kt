package com.milevo.admin.data.authflow

/**
 * 协议族 → 导入表单形态的派发结果。
 *
 * 可穷举的密封结果，由调用方 `when` 穷尽匹配：
 * - [Supported]：已知导入协议族，携带对应 [kind]。
 * - [Unsupported]：未知协议族，携带展示用 [reason]（「未知导入协议族：X」）。
 */
sealed interface ImportDispatch {
    /** 已知导入协议族 → 对应的导入表单形态。 */
    data class Supported(val kind: ImportFormKind) : ImportDispatch

    /** 未知导入协议族 → 展示用标签，供调用方渲染错误态。 */
    data class Unsupported(val reason: String) : ImportDispatch
}
