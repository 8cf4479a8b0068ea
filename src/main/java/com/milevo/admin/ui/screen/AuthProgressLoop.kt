package com.milevo.admin.ui.screen

import androidx.compose.runtime.MutableState

import com.milevo.admin.data.PanelError
import com.milevo.admin.data.PanelResult
import com.milevo.admin.data.authflow.AuthDispatch
import com.milevo.admin.data.authflow.AuthFlowMachine
import com.milevo.admin.data.authflow.AuthFlowPhase
import com.milevo.admin.data.authflow.AuthFlowPoller
import com.milevo.admin.data.authflow.AuthFlowState
import com.milevo.admin.data.dto.ChannelInfo
import com.milevo.admin.ui.AppSession

import kotlinx.coroutines.CoroutineScope

private class AuthProgressLoop(
    private val session: AppSession,
    private val channelKey: String,
    private val poller: AuthFlowPoller,
    private val channel: MutableState<ChannelInfo?>,
    private val registryTried: MutableState<Boolean>,
    private val attempt: MutableState<AuthAttempt?>,
    private val startError: MutableState<PanelError?>,
    private val remainingMs: MutableState<Long>,
    private val networkTrouble: MutableState<Boolean>,
    private val shown: MutableState<AuthFlowState?>,
    private val throttled: MutableState<Boolean>,
    private val overviewRefreshed: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
    // Resolve the channel, loading the registry first if it is not known yet.
    if (channel.value == null) {
        // Reload the registry only when the lookup misses.
        if (session.authChannel(channelKey) == null) {
            session.loadChannels()
        }
        channel.value = session.authChannel(channelKey)
        // Marked as tried even if the channel is still null after loading.
        registryTried.value = true
    }
    val subject = channel.value ?: return
    // Unsupported channels return before any flow is started.
    if (dispatchFor(subject) !is AuthDispatch.Supported) return

    // Reuse a live attempt; otherwise start a new flow.
    var live = attempt.value
    if (live == null) {
        // Clear the previous start error so a retry does not keep showing it.
        startError.value = null
        val start = when (val r = session.startAuthFlow(subject)) {
            is PanelResult.Err -> {
                startError.value = r.error
                return
            }
            is PanelResult.Ok -> r.value
        }
        live = AuthAttempt(
            start = start,
            machine = AuthFlowMachine(
                protocol = start.protocol,
                channelKey = start.channelKey,
                expiresInSeconds = start.expiresInSeconds,
                intervalSeconds = start.intervalSeconds,
            ),
        )
        // Publish before polling so the identity checks in the poll action and observer match this
        // attempt.
        attempt.value = live
        // Seed the countdown at once instead of waiting for the ticker's first update.
        remainingMs.value = live.machine.remainingMs()
    }
    val machine = live.machine

    val finished = poller.run(machine, AuthPollAction(session, live, attempt, networkTrouble)::invoke, AuthStateObserver(live, attempt, shown, throttled)::invoke)

    // The flag keeps the overview refresh to one run even if this loop runs again after success.
    if (finished.phase == AuthFlowPhase.Success && !overviewRefreshed.value) {
        overviewRefreshed.value = true
        session.refreshOverview()
    }
    }
}
