package com.milevo.admin.data.authflow

/**
 * Lifecycle phase of a vendor authorization flow:
 *
 *     Waiting → Success
 *     Waiting → Failed                         (`denied`/`failed`)
 *     Waiting → Expired                        (server `expired`, polling
 *                                               deadline, or `404` session loss)
 *     Waiting → Cancelled                      (user cancelled)
 *
 * `Success` carries a [com.milevo.admin.data.authflow.AuthAccountBrief] snapshot of the
 * linked account. Every phase but [Waiting] is terminal — the flow never leaves a
 * terminal phase.
 */
internal enum class AuthFlowPhase {
    /**
     * This is the only non-terminal phase. Flows start here and return here after non-fatal
     * errors.
     */
    Waiting,
    Success,
    Failed,
    Expired,
    Cancelled,
}
