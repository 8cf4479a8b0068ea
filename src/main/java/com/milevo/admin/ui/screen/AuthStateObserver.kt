package com.milevo.admin.ui.screen

import androidx.compose.runtime.MutableState

import com.milevo.admin.data.authflow.AuthFlowState

private class AuthStateObserver(
    private val live: AuthAttempt,
    private val attempt: MutableState<AuthAttempt?>,
    private val shown: MutableState<AuthFlowState?>,
    private val throttled: MutableState<Boolean>,
) {
    suspend operator fun invoke(state: AuthFlowState) {
        // Identity check: states from a superseded attempt are dropped.
        if (attempt.value === live) {
            shown.value = state
            // Throttled stays true while the streak is positive.
            throttled.value = live.machine.throttleStreak > 0
        }
    }
}
