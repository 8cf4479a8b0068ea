package com.milevo.admin.data.authflow

/**
 * 状态机演算结果（状态 + 下一轮轮询延迟）
 *
 * [nextPollDelayMs] 为 null 代表不再轮询
 */
data class AuthFlowDecision(
    val state: AuthFlowState,
    val nextPollDelayMs: Long?,
)
