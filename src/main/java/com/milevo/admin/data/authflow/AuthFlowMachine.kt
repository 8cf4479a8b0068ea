package com.milevo.admin.data.authflow

/**
 * Transport-free state machine for a vendor authorization poll flow.
 * Drives one flow to exactly one terminal [AuthFlowPhase], classifies each
 * poll outcome via [AuthFlowParser], chooses the next delay and enforces the
 * session deadline without doing any network I/O.
 *
 * Invariants:
 * * once [isTerminal], every event is a no-op with `nextDelayMs = null`;
 * * the poll interval is the server interval when it lies in 1..60 s,
 *   otherwise the protocol default;
 * * a 429 is a transient backoff (doubling, no jitter, capped at
 *   [MAX_BACKOFF_MS]) rather than a terminal error;
 * * a 404 ends the session only for protocols that declare it; any other
 *   error code keeps the flow waiting.
 */
internal class AuthFlowMachine(
    val protocol: AuthProtocol,
    val channelKey: String = "",
    private val clock: AuthClock = AuthClock.System,
    expiresInSeconds: Int? = null,
    serverIntervalSeconds: Int? = null,
) {
    /**
     * A server interval is used only within 1..60 s, so 5 gives 5000 ms; null, 0, negative or 90
     * fall back to the protocol default.
     */
    val pollIntervalMs: Long =
        serverIntervalSeconds?.takeIf { it in 1..MAX_INTERVAL_SECONDS }
            ?.let { it * 1000L }
            ?: protocol.defaultPollIntervalMs

    /**
     * Fixed once at construction. An expiry of 1..3600 s applies, so 600 gives now + 600000 ms;
     * anything else uses the protocol fallback.
     */
    val deadlineAtMs: Long =
        clock.nowMs() +
            (expiresInSeconds?.takeIf { it in 1..MAX_EXPIRES_SECONDS }
                ?.let { it * 1000L }
                ?: protocol.deadlineFallbackMs)

    /**
     * Counts consecutive 429 responses. Every other handled event except cancel resets it, so
     * backoff restarts from the base interval.
     */
    var throttleStreak: Int = 0
        private set

    var state: AuthFlowState = AuthFlowState(phase = AuthFlowPhase.Waiting)
        private set

    val isTerminal: Boolean get() = state.isTerminal

    /** Milliseconds left until the session deadline, ≥ 0. */
    fun remainingMs(): Long = (deadlineAtMs - clock.nowMs()).coerceAtLeast(0L)

    /**
     * Pre-poll gate. Returns a terminal decision when the deadline has passed,
     * otherwise schedules the next poll after the current poll interval.
     */
    fun checkDeadline(): AuthFlowDecision {
        // Terminal guard. Repeated events after the end return the final state with no further
        // poll.
        if (isTerminal) return AuthFlowDecision(state, nextDelayMs = null)
        if (clock.nowMs() >= deadlineAtMs) {
            return terminal(AuthFlowState(AuthFlowPhase.Expired))
        }
        return AuthFlowDecision(state, nextDelayMs = pollIntervalMs)
    }

    /** Handles a poll response body; drives the phase and schedules the next poll. */
    fun onBody(body: String): AuthFlowDecision {
        if (isTerminal) return AuthFlowDecision(state, nextDelayMs = null)
        // Any parsed body ends a throttle streak, even one that still says waiting.
        throttleStreak = 0
        return when (val signal = AuthFlowParser.parse(protocol, body)) {
            is AuthPollSignal.Waiting -> wait(signal.message)
            is AuthPollSignal.Succeeded -> terminal(
                AuthFlowState(AuthFlowPhase.Success, account = signal.account),
            )
            is AuthPollSignal.Failure -> terminal(
                AuthFlowState(AuthFlowPhase.Failed, message = signal.message),
            )
            is AuthPollSignal.Expired -> terminal(
                AuthFlowState(AuthFlowPhase.Expired, message = signal.message),
            )
        }
    }

    /**
     * Handles a non-2xx poll status. A 429 grows the next delay with the
     * throttle streak; a 404 ends the session for protocols that declare it;
     * any other code keeps the flow waiting.
     */
    fun onHttpError(httpCode: Int, message: String? = null): AuthFlowDecision {
        if (isTerminal) return AuthFlowDecision(state, nextDelayMs = null)
        return when {
            // Without sessionGoneOn404, a 404 falls through to the last branch and keeps waiting.
            httpCode == HTTP_NOT_FOUND && protocol.sessionGoneOn404 -> {
                throttleStreak = 0
                terminal(AuthFlowState(AuthFlowPhase.Expired, message = message))
            }
            httpCode == HTTP_TOO_MANY_REQUESTS -> {
                throttleStreak += 1
                // With a 5000 ms base, streaks 1..4 give 5000, 10000, 20000, then 30000 (capped).
                wait(message, delayMs = backoffDelayMs(pollIntervalMs, throttleStreak))
            }
            else -> {
                throttleStreak = 0
                wait(message)
            }
        }
    }

    /** Handles a transport failure; the flow keeps waiting for the next poll. */
    fun onTransportFailure(detail: String? = null): AuthFlowDecision {
        if (isTerminal) return AuthFlowDecision(state, nextDelayMs = null)
        throttleStreak = 0
        return wait(detail)
    }

    /** Ends the flow as a failure. */
    fun failWith(message: String? = null): AuthFlowDecision {
        if (isTerminal) return AuthFlowDecision(state, nextDelayMs = null)
        throttleStreak = 0
        return terminal(AuthFlowState(AuthFlowPhase.Failed, message = message))
    }

    /** Terminates the flow as cancelled. */
    fun cancel(): AuthFlowDecision {
        if (isTerminal) return AuthFlowDecision(state, nextDelayMs = null)
        return terminal(AuthFlowState(AuthFlowPhase.Cancelled))
    }

    /**
     * The phase is set to Waiting before the deadline check, so a late response still ends as
     * Expired with its message rather than scheduling another poll.
     */
    private fun wait(message: String? = null, delayMs: Long = pollIntervalMs): AuthFlowDecision {
        state = AuthFlowState(AuthFlowPhase.Waiting, message = message)
        if (clock.nowMs() >= deadlineAtMs) {
            return terminal(AuthFlowState(AuthFlowPhase.Expired, message = message))
        }
        return AuthFlowDecision(state, nextDelayMs = delayMs)
    }

    private fun terminal(newState: AuthFlowState): AuthFlowDecision {
        state = newState
        return AuthFlowDecision(newState, nextDelayMs = null)
    }

    companion object {
        const val MAX_BACKOFF_MS = 30_000L
        private const val HTTP_TOO_MANY_REQUESTS = 429
        private const val HTTP_NOT_FOUND = 404
        private const val MAX_INTERVAL_SECONDS = 60
        private const val MAX_EXPIRES_SECONDS = 3600

        /**
         * Capped doubling backoff (no jitter). The shift is bounded to 20 and
         * a non-positive (overflowed) product falls back to the cap.
         */
        fun backoffDelayMs(baseIntervalMs: Long, throttleStreak: Int): Long {
            // A non-positive streak returns the base unchanged, without applying the cap.
            if (throttleStreak <= 0) return baseIntervalMs
            // The shift stays at or below 20, so the factor never exceeds 2^20.
            val factor = 1L shl (throttleStreak - 1).coerceAtMost(20)
            // A zero base or an overflowed product is not positive, so the cap is returned.
            return (baseIntervalMs * factor).takeIf { it > 0 }?.coerceAtMost(MAX_BACKOFF_MS)
                ?: MAX_BACKOFF_MS
        }
    }
}
