package com.milevo.admin.ui.screen

import androidx.compose.runtime.MutableState

import com.milevo.admin.data.authflow.AuthFlowPhase

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

private class RemainingMsTicker(
    private val live: AuthAttempt,
    private val remainingMs: MutableState<Long>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
    // Stops once the phase leaves Waiting, leaving the last value shown.
    while (live.machine.state.phase == AuthFlowPhase.Waiting) {
        remainingMs.value = live.machine.remainingMs()
        delay(1_000L)
    }
    }
}
