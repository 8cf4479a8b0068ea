package com.milevo.admin.data.authflow

/** 授权流程当前状态：相位 + 成功时的账号 + 服务端附言。 */
internal data class AuthFlowState(
    val phase: AuthFlowPhase,
    val account: AuthAccountBrief? = null,
    val message: String? = null,
) {
    /** 除 Waiting 外都是终态。 */
    val isTerminal: Boolean get() = phase != AuthFlowPhase.Waiting
}
