/*
 * Runs one official authorization login for a channel and shows it as three steps: the channel,
 * the authorization link, and the result. The effect keyed by runKey resolves the channel, loading
 * the registry if the lookup misses, and checks that dispatchFor reports it as supported. It then
 * starts a flow and wraps it in an AuthAttempt whose machine is handed to the poller until it
 * returns a finished state. A second effect, keyed by the attempt, ticks the countdown once a
 * second while the phase is Waiting. Restart clears the attempt and the displayed state and bumps
 * runKey, so the first effect starts a fresh flow; the helper functions at the end supply step
 * text, countdown formatting and link controls.
 */
package com.milevo.admin.ui.screen

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milevo.admin.R
import com.milevo.admin.data.PanelError
import com.milevo.admin.data.PanelResult
import com.milevo.admin.data.authflow.AuthChannelRef
import com.milevo.admin.data.authflow.AuthDispatch
import com.milevo.admin.data.authflow.AuthFlowDispatch
import com.milevo.admin.data.authflow.AuthFlowMachine
import com.milevo.admin.data.authflow.AuthFlowPhase
import com.milevo.admin.data.authflow.AuthFlowPoller
import com.milevo.admin.data.authflow.AuthFlowState
import com.milevo.admin.data.authflow.AuthProtocol
import com.milevo.admin.data.authflow.AuthStart
import com.milevo.admin.data.dto.ChannelInfo
import com.milevo.admin.ui.AppSession
import com.milevo.admin.ui.asText
import com.milevo.admin.ui.components.AsterCard
import com.milevo.admin.ui.components.EmptyState
import com.milevo.admin.ui.components.InfoRow
import com.milevo.admin.ui.components.OutlineButton
import com.milevo.admin.ui.components.PrimaryButton
import com.milevo.admin.ui.components.ScreenTopBar
import com.milevo.admin.ui.components.SectionTitle
import com.milevo.admin.ui.components.WarningCard
import com.milevo.admin.ui.components.rememberBottomSafePadding
import com.milevo.admin.ui.theme.Amber
import com.milevo.admin.ui.theme.AmberBg
import com.milevo.admin.ui.theme.Danger
import com.milevo.admin.ui.theme.DangerBg
import com.milevo.admin.ui.theme.Ink
import com.milevo.admin.ui.theme.Mint
import com.milevo.admin.ui.theme.Paper
import com.milevo.admin.ui.theme.Secondary
import com.milevo.admin.ui.theme.Soft
import com.milevo.admin.ui.theme.Teal
import com.milevo.admin.ui.theme.TealOnMint
import kotlinx.coroutines.delay

/**
 * One login attempt: the [AuthStart] it began with and its protocol state
 * machine.
 */
private class AuthAttempt(val start: AuthStart, val machine: AuthFlowMachine)

/**
 * 官方授权登录：解析渠道 → 发起 → 打开授权页 → 轮询到终态；可取消、重新发起，成功后回到账号列表。
 */
@Composable
fun AuthProgressScreen(
    session: AppSession,
    channelKey: String,
    goBack: () -> Unit,
    openAccounts: () -> Unit,
    showMessage: (String) -> Unit,
) {
    /**
     * Passed to the link step, which needs a Context to start the browser intent.
     */
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    /**
     * Remembered, so recompositions and restarts within this screen share the same poller
     * instance.
     */
    val poller = remember { AuthFlowPoller() }
    /**
     * Looked up at once from what the session already holds; null until the registry has been
     * loaded.
     */
    val channel = remember { mutableStateOf(session.authChannel(channelKey)) }
    /**
     * Lets the UI tell "still loading" (null, not tried) apart from "unknown channel" (null after
     * loading).
     */
    val registryTried = remember { mutableStateOf(false) }
    /**
     * Null means no flow is running yet or restart has discarded it; the poll callbacks compare
     * against this value with === to ignore stale attempts.
     */
    val attempt = remember { mutableStateOf<AuthAttempt?>(null) }
    /**
     * Set only when starting a flow fails; step 2 shows it with a restart button while attempt is
     * null.
     */
    val startError = remember { mutableStateOf<PanelError?>(null) }
    /**
     * Written when an attempt is created and by the one-second ticker; read by the link step for
     * the countdown.
     */
    val remainingMs = remember { mutableStateOf(0L) }
    /**
     * Drives the network hint on the waiting card; only set from the current attempt's poll
     * results.
     */
    val networkTrouble = remember { mutableStateOf(false) }
    /**
     * The latest machine state shown on screen; the displayed phase falls back to Waiting while
     * this is null.
     */
    val shown = remember { mutableStateOf<AuthFlowState?>(null) }
    /**
     * Chooses the throttled hint on the waiting card, which takes precedence over the network
     * hint.
     */
    val throttled = remember { mutableStateOf(false) }
    /**
     * Never reset by restart, so the overview is refreshed at most once while this screen stays in
     * composition.
     */
    val overviewRefreshed = remember { mutableStateOf(false) }
    // Bumped by restart, so the loop below runs again with a fresh attempt.
    var runKey by remember { mutableIntStateOf(0) }

    /**
     * When runKey changes, Compose cancels the previous run of this block and starts it again.
     */
    LaunchedEffect(runKey) {
    // Resolve the channel, loading the registry first if it is not known yet.
    if (channel.value == null) {
        // Reload the registry only when the lookup misses.
        if (session.authChannel(channelKey) == null) {
            // Only the registry load happens here; the second lookup below reads whatever it
            // produced.
            session.loadChannels()
        }
        channel.value = session.authChannel(channelKey)
        // Marked as tried even if the channel is still null after loading.
        registryTried.value = true
    }
    // Returning here with registryTried set makes the UI show the unknown-channel state.
    val subject = channel.value ?: return@LaunchedEffect
    // Unsupported channels return before any flow is started.
    if (dispatchFor(subject) !is AuthDispatch.Supported) return@LaunchedEffect

    // Reuse a live attempt; otherwise start a new flow.
    var live = attempt.value
    // An existing attempt keeps its machine, so no second flow is started for it.
    if (live == null) {
        // Clear the previous start error so a retry does not keep showing it.
        startError.value = null
        // On failure the block returns with attempt still null, so step 2 shows the error and its
        // restart button.
        val start = when (val r = session.startAuthFlow(subject)) {
            is PanelResult.Err -> {
                startError.value = r.error
                return@LaunchedEffect
            }
            is PanelResult.Ok -> r.value
        }
        // The machine is seeded with the protocol, key, expiry and interval that the start call
        // returned.
        live = AuthAttempt(
            start = start,
            machine = AuthFlowMachine(
                protocol = start.protocol,
                channelKey = start.channelKey,
                expiresInSeconds = start.expiresInSeconds,
                serverIntervalSeconds = start.intervalSeconds,
            ),
        )
        // Publish before polling so the identity checks in the poll action and observer match this
        // attempt.
        attempt.value = live
        // Seed the countdown at once instead of waiting for the ticker's first update.
        remainingMs.value = live.machine.remainingMs()
    }
    val machine = live.machine

    // The poller gets the machine, a poll action and a state observer, and its returned state is
    // checked for success below.
    val finished = poller.run(machine, {
        val result =
            session.pollAuthFlow(live.start.protocol, live.start.handle)
        // A replaced attempt's late poll must not overwrite the current banner. The result is
        // still returned, so the poller sees it.
        if (attempt.value === live) {
            // Only a NetworkError result sets the flag; any other result, including other errors,
            // clears it.
            networkTrouble.value =
                result is PanelResult.Err &&
                    result.error is PanelError.NetworkError
        }
        // Returned even for a superseded attempt, so the poller's own handling is unaffected by
        // the identity check.
        result
    }, { state ->
        // Identity check: states from a superseded attempt are dropped.
        if (attempt.value === live) {
            // Setting this recomposes the screen; the phase shown in steps 2 and 3 is read from
            // it.
            shown.value = state
            // Throttled stays true while the streak is positive.
            throttled.value = live.machine.throttleStreak > 0
        }
    })

    // The flag keeps the overview refresh to one run even if this loop runs again after success.
    if (finished.phase == AuthFlowPhase.Success && !overviewRefreshed.value) {
        // Set before the refresh call; the success card also reads this flag to show the refresh
        // note.
        overviewRefreshed.value = true
        session.refreshOverview()
    }
    }

    /**
     * Read at composition time; it keys the ticker and decides whether steps 2 and 3 show the live
     * attempt.
     */
    val current = attempt.value
    /**
     * A new attempt instance restarts the ticker; a null attempt ends it immediately.
     */
    LaunchedEffect(current) {
    val live = current ?: return@LaunchedEffect
    // Stops once the phase leaves Waiting, leaving the last value shown.
    while (live.machine.state.phase == AuthFlowPhase.Waiting) {
        // Sampled once per second, so a machine reporting 61,500 ms shows "1:02" until the next
        // tick.
        remainingMs.value = live.machine.remainingMs()
        delay(1_000L)
    }
    }

    /**
     * Resetting shown makes the phase default back to Waiting; startError is cleared by the loop
     * itself when it starts the new flow.
     */
    val restart: () -> Unit = {
        attempt.value = null
        shown.value = null
        throttled.value = false
        networkTrouble.value = false
        runKey++
    }

    /**
     * Top bar over a scrolling body, with the footer and bottom safe padding at the end of the
     * scroll.
     */
    Column(modifier = Modifier.fillMaxSize().background(Paper)) {
        ScreenTopBar(title = stringResource(R.string.ap_title), onBack = goBack)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
        ) {
            Spacer(Modifier.height(8.dp))
            val subject = channel.value
            // Recomputed on each composition from the same channel, so the UI agrees with the
            // check made in the effect.
            val dispatch = subject?.let { dispatchFor(it) }
            when {
                // The order of these branches matters: an untried null channel means loading, and
                // only a tried one means unknown.
                subject == null && registryTried.value -> EmptyState(
                    stringResource(R.string.ap_unknown_channel),
                    stringResource(R.string.ap_unknown_channel_hint),
                    action = { OutlineButton(stringResource(R.string.ap_back), goBack) },
                )
                subject == null -> EmptyState(stringResource(R.string.ap_loading))
                dispatch is AuthDispatch.Unsupported -> EmptyState(
                    stringResource(R.string.aa_unsupported_title),
                    dispatch.reason,
                    action = { OutlineButton(stringResource(R.string.ap_back), goBack) },
                )
                dispatch is AuthDispatch.Supported -> {
                    val displayName = subject.displayName.ifBlank { subject.key }
                    // Before the first state arrives the flow is treated as waiting, so the link
                    // stays enabled.
                    val phase = shown.value?.phase ?: AuthFlowPhase.Waiting
                    // The read-only banner is shown above the steps; nothing else on this screen
                    // changes in read-only mode.
                    if (session.readOnlyMode) {
                        WarningCard(title = stringResource(R.string.ap_readonly_banner), lines = emptyList())
                        Spacer(Modifier.height(14.dp))
                    }
                    SectionTitle(stringResource(R.string.ap_step1_title))
                    Spacer(Modifier.height(10.dp))
                    AsterCard {
                        Column(Modifier.padding(16.dp)) {
                            // Receives the channel state holder itself, not a copy of its current
                            // value.
                            AuthProgressChannelStep(dispatch.protocol, channel, displayName)
                        }
                    }
                    Spacer(Modifier.height(22.dp))
                    SectionTitle(stringResource(R.string.ap_step2_title))
                    Spacer(Modifier.height(10.dp))
                    val failure = startError.value
                    AsterCard {
                        Column(Modifier.padding(16.dp)) {
                            when {
                                // A live attempt takes precedence over a stored start error; the
                                // link is usable only while the phase is Waiting.
                                current != null -> AuthProgressLinkStep(
                                    start = current.start,
                                    protocol = dispatch.protocol,
                                    phase = phase,
                                    remainingMs = remainingMs,
                                    displayName = displayName,
                                    linkEnabled = phase == AuthFlowPhase.Waiting,
                                    context = context,
                                    clipboard = clipboard,
                                    showMessage = showMessage,
                                    copiedText = stringResource(R.string.ap_link_copied),
                                    copyFailedText = stringResource(R.string.ap_copy_failed),
                                )
                                // Reached only when no attempt exists and the last start failed.
                                failure != null -> {
                                    Text(stringResource(R.string.ap_start_failed), color = Danger, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                    Spacer(Modifier.height(6.dp))
                                    Text(failure.asText(), color = Secondary, fontSize = 12.sp, lineHeight = 18.sp)
                                    Spacer(Modifier.height(14.dp))
                                    OutlineButton(stringResource(R.string.ap_restart), restart)
                                }
                                else -> Text(stringResource(R.string.ap_loading), color = Secondary, fontSize = 12.sp)
                            }
                        }
                    }
                    // Step 3 exists only once a flow has been started.
                    if (current != null) {
                        Spacer(Modifier.height(22.dp))
                        SectionTitle(stringResource(R.string.ap_step3_title))
                        Spacer(Modifier.height(10.dp))
                        // Cancel writes the machine's post-cancel state straight into shown,
                        // without going through the poller.
                        AuthResultCard(
                            tone = authCardTone(phase),
                            state = shown.value,
                            machine = current.machine,
                            throttled = throttled.value,
                            networkTrouble = networkTrouble.value,
                            overviewRefreshed = overviewRefreshed.value,
                            onCancel = { shown.value = current.machine.cancel().state },
                            onRestart = restart,
                            openAccounts = openAccounts,
                        )
                    }
                }
            }
            Spacer(Modifier.height(18.dp))
            Text(stringResource(R.string.ap_footer), color = Secondary, fontSize = 11.sp, lineHeight = 17.sp)
            Spacer(Modifier.height(rememberBottomSafePadding()))
        }
    }
}

/** 第 3 步：按相位显示等待、成功、失败、过期或已取消。 */
@Composable
private fun AuthResultCard(
    tone: AuthCardTone,
    state: AuthFlowState?,
    machine: AuthFlowMachine,
    throttled: Boolean,
    networkTrouble: Boolean,
    overviewRefreshed: Boolean,
    onCancel: () -> Unit,
    onRestart: () -> Unit,
    openAccounts: () -> Unit,
) {
    // Each tone maps to a background and foreground pair that is used for the whole card.
    val (bg, fg) = when (tone) {
        AuthCardTone.Waiting -> Soft to Ink
        AuthCardTone.Success -> Mint to TealOnMint
        AuthCardTone.Failed -> DangerBg to Danger
        AuthCardTone.Expired -> AmberBg to Amber
        AuthCardTone.Cancelled -> Soft to Secondary
    }
    // The title resource follows the same tone, one for each of the five phases.
    val title = when (tone) {
        AuthCardTone.Waiting -> R.string.ap_waiting
        AuthCardTone.Success -> R.string.ap_success
        AuthCardTone.Failed -> R.string.ap_failed_title
        AuthCardTone.Expired -> R.string.ap_expired_title
        AuthCardTone.Cancelled -> R.string.ap_cancelled_title
    }
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(bg).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(stringResource(title), color = fg, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        when (tone) {
            AuthCardTone.Waiting -> {
                // If both flags are set, the throttled hint wins; for example, throttled and
                // networkTrouble both true shows ap_waiting_throttled.
                val hint = when {
                    throttled -> R.string.ap_waiting_throttled
                    networkTrouble -> R.string.ap_waiting_network
                    else -> R.string.ap_waiting_hint
                }
                Text(stringResource(hint), color = Secondary, fontSize = 12.sp, lineHeight = 18.sp)
                state?.message?.let { Text(it, color = Secondary, fontSize = 12.sp) }
                // Whole seconds by integer division, so a 2,500 ms interval is shown as "2".
                Text(
                    stringResource(R.string.ap_poll_interval, (machine.pollIntervalMs / 1000).toString()),
                    color = Secondary,
                    fontSize = 11.sp,
                )
                OutlineButton(stringResource(R.string.ap_cancel), onCancel, contentColor = Danger)
            }
            AuthCardTone.Success -> {
                Text(stringResource(R.string.ap_result_intro), color = fg, fontSize = 12.sp)
                // All account details are optional; with no account only the intro, the refresh
                // note and the button show.
                state?.account?.let { account ->
                    InfoRow(stringResource(R.string.ap_success_uid), account.uid)
                    account.nickname?.let { Text(it, color = Ink, fontSize = 13.sp) }
                    // With 40 remaining and 100 total this shows "40 / 100"; with no total only
                    // "40".
                    account.creditsRemaining?.let { credits ->
                        InfoRow(
                            stringResource(R.string.ap_success_credits),
                            account.creditsTotal?.let { "$credits / $it" } ?: credits.toString(),
                        )
                    }
                    account.checkinMessage?.let { Text(it, color = Secondary, fontSize = 12.sp) }
                }
                if (overviewRefreshed) {
                    Text(stringResource(R.string.ap_refresh_list), color = Secondary, fontSize = 11.sp)
                }
                PrimaryButton(stringResource(R.string.ap_back_to_list), openAccounts)
            }
            // The state's message wins; Failed with no message shows no line, since it has no
            // fallback hint.
            AuthCardTone.Failed, AuthCardTone.Expired, AuthCardTone.Cancelled -> {
                val line = state?.message ?: when (tone) {
                    AuthCardTone.Expired -> stringResource(R.string.ap_expired_hint)
                    AuthCardTone.Cancelled -> stringResource(R.string.ap_cancelled_hint)
                    else -> null
                }
                line?.let { Text(it, color = fg, fontSize = 12.sp, lineHeight = 18.sp) }
                OutlineButton(stringResource(R.string.ap_restart), onRestart)
            }
        }
    }
}

/**
 * One tone for each phase; the when is exhaustive, so a new phase has to be mapped here.
 */
private fun authCardTone(phase: AuthFlowPhase): AuthCardTone = when (phase) {
    AuthFlowPhase.Waiting -> AuthCardTone.Waiting
    AuthFlowPhase.Success -> AuthCardTone.Success
    AuthFlowPhase.Failed -> AuthCardTone.Failed
    AuthFlowPhase.Expired -> AuthCardTone.Expired
    AuthFlowPhase.Cancelled -> AuthCardTone.Cancelled
}

/** 渠道 → 授权分派（协议 + 起始请求体，或不可处理的原因）。 */
internal fun dispatchFor(channel: ChannelInfo): AuthDispatch =
    AuthFlowDispatch.resolve(AuthChannelRef(channel.key, channel.provider, channel.realm))

/** 第 1 步的说明行：首行为标题，随后按站点与协议补充说明。 */
internal fun authPrepLines(protocol: AuthProtocol, realm: String?): List<AuthPrepLine> = buildList {
    // Always the first line; it is the only one that uses the channel name.
    add(AuthPrepLine(R.string.ap_step1_body, usesChannelName = true))
    // Matching is trimmed and case-insensitive, so " CN " also adds the mainland note.
    if (realm?.trim()?.lowercase() == "cn") add(AuthPrepLine(R.string.ap_step1_realm_cn))
    // Exhaustive over protocols: callback protocols get three steps, MiniMax device flow gets one
    // hint, and the rest get nothing extra.
    when (protocol) {
        AuthProtocol.QoderCallback, AuthProtocol.QianwenCallback -> {
            add(AuthPrepLine(R.string.ap_step1_qoder_l1))
            add(AuthPrepLine(R.string.ap_step1_qoder_l2))
            add(AuthPrepLine(R.string.ap_step1_qoder_l3))
        }
        AuthProtocol.MiniMaxDevice -> add(AuthPrepLine(R.string.ap_step1_device_hint))
        AuthProtocol.WorkBuddyDevice, AuthProtocol.ZCodeOAuth -> Unit
    }
}

/** 剩余毫秒 → `分:秒`（不足一秒按一秒计）。 */
internal fun authCountdownText(ms: Long): String {
    // Rounds up to whole seconds: 1 ms gives "0:01", 60,001 ms gives 61 s and "1:01", and negative
    // values show "0:00".
    val seconds = (ms.coerceAtLeast(0L) + 999L) / 1000L
    // Minutes are not capped, so 3,600 s renders as "60:00".
    return "%d:%02d".format(seconds / 60, seconds % 60)
}

/** 服务端有效期在 AuthFlowMachine 接受的 1..3600 s 内时显示链接有效期，否则显示本地等待时限。 */
@StringRes
internal fun authTtlRes(expiresInSeconds: Int?): Int =
    if (expiresInSeconds != null && expiresInSeconds in 1..3600) R.string.ap_link_ttl else R.string.ap_link_ttl_unknown

/** 回调类协议授权后跳回面板的回调地址；浏览器可能对该地址提示风险。 */
internal fun authBrowserWarningScheme(protocol: AuthProtocol): String? = when (protocol) {
    // Only the two callback protocols return a scheme; every device and OAuth protocol returns
    // null.
    AuthProtocol.QoderCallback, AuthProtocol.QianwenCallback -> "http"
    AuthProtocol.WorkBuddyDevice, AuthProtocol.MiniMaxDevice, AuthProtocol.ZCodeOAuth -> null
}

/** 用设备的浏览器打开授权页；没有能打开的应用时返回 false。 */
internal fun launchAuthUrl(context: Context, url: String): Boolean =
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }.isSuccess

/**
 * Shows the authorization URL under a label in a monospaced box, so the full address can be read
 * and checked.
 */
@Composable
internal fun UrlBox(url: String) {
    Text(stringResource(R.string.ap_url_label), color = Secondary, fontSize = 11.sp)
    Spacer(Modifier.height(6.dp))
    Text(
        url,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Soft).padding(12.dp),
        color = Ink,
        fontSize = 12.sp,
        lineHeight = 17.sp,
        fontFamily = FontFamily.Monospace,
    )
}

/**
 * Shows the device user code large and monospaced, with a hint and the caller's remaining-time
 * text beneath it.
 */
@Composable
internal fun DeviceCodeBlock(userCode: String, remainingText: String) {
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Mint).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(stringResource(R.string.ap_device_code_label), color = TealOnMint, fontSize = 11.sp)
        Text(userCode, color = Teal, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        Text(stringResource(R.string.ap_device_code_hint), color = TealOnMint, fontSize = 11.sp)
        Text(remainingText, color = TealOnMint, fontSize = 11.sp)
    }
}

/**
 * Forwards enabled to PrimaryButton, so a disabled button gets the PrimaryButton's disabled
 * handling.
 */
@Composable
internal fun OpenPageButton(text: String, enabled: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    PrimaryButton(text, onClick, modifier, enabled = enabled)
}

@Composable
internal fun CopyLinkButton(text: String, enabled: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The button itself is never disabled: when enabled is false the click is swallowed and only
    // the colour is dimmed.
    OutlineButton(text, { if (enabled) onClick() }, modifier, contentColor = if (enabled) Teal else Secondary)
}
