package com.milevo.admin.data.authflow

import com.milevo.admin.data.PanelError
import com.milevo.admin.data.PanelResult
import kotlinx.coroutines.delay

/**
 * 轮询循环：按 [AuthFlowMachine] 的判定走「期限 → 等待 → 轮询 → 演算」，直到终态。
 *
 * 每次判定后的状态都交给 onState；返回流程的终态。
 */
internal class AuthFlowPoller {

    suspend fun run(
        machine: AuthFlowMachine,
        poll: suspend () -> PanelResult<String>,
        onState: suspend (AuthFlowState) -> Unit,
    ): AuthFlowState {
        var decision = machine.checkDeadline()
        while (true) {
            onState(decision.state)
            val delayMs = decision.nextDelayMs ?: return decision.state
            delay(delayMs)
            // The deadline may pass (or the flow be cancelled) during the wait; no poll is sent then.
            val gate = machine.checkDeadline()
            if (gate.nextDelayMs == null) {
                decision = gate
                continue
            }
            decision = when (val r = poll()) {
                is PanelResult.Ok -> machine.onBody(r.value)
                is PanelResult.Err -> when (val e = r.error) {
                    is PanelError.ServerError -> machine.onHttpError(e.httpCode, e.serverMessage)
                    is PanelError.NetworkError -> machine.onTransportFailure(e.detail)
                    else -> machine.failWith()
                }
            }
        }
    }
}
