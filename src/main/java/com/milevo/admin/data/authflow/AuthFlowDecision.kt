package com.milevo.admin.data.authflow

/**
 * 状态机演算结果（状态 + 下一轮轮询延迟）
 *
 * [nextDelayMs] 为 null 代表不再轮询
 */
internal data class AuthFlowDecision(
    val state: AuthFlowState,
    val nextDelayMs: Long?,
)
