/*
 * Drives a confirmation screen that sends one bulk action across the managed accounts and shows
 * what came back. Pure functions (select, begin, complete, settle) each return a new copy of
 * BatchConfirmState, and the composable only assigns their results, so the busy flag, outcome,
 * issue and cooldown deadline always change together. The eligible count comes from the session
 * overview plus the channel capability registry, both fetched once on entry, and gates the confirm
 * button together with the busy, read-only and cooldown checks. Balance sync returns data and is
 * shown as a list, while the other actions only report whether a round started. Every settled
 * attempt pushes a cooldown deadline that a one-second ticker counts down.
 */
package com.milevo.admin.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.milevo.admin.R
import com.milevo.admin.data.PanelError
import com.milevo.admin.data.PanelResult
import com.milevo.admin.data.dto.AccountStatus
import com.milevo.admin.data.dto.BalanceAllResponse
import com.milevo.admin.data.dto.BatchStartResponse
import com.milevo.admin.data.dto.ChannelCapabilities
import com.milevo.admin.data.dto.ChannelRegistry
import com.milevo.admin.ui.AppSession
import com.milevo.admin.ui.asText
import com.milevo.admin.ui.formatCount
import com.milevo.admin.ui.isUnlimitedCredits
import com.milevo.admin.ui.components.AsterCard
import com.milevo.admin.ui.components.EmptyState
import com.milevo.admin.ui.components.HDivider
import com.milevo.admin.ui.components.PillKind
import com.milevo.admin.ui.components.ScreenTopBar
import com.milevo.admin.ui.components.SectionTitle
import com.milevo.admin.ui.components.StatusPill
import com.milevo.admin.ui.components.WarningCard
import com.milevo.admin.ui.theme.Danger
import com.milevo.admin.ui.theme.DangerBg
import com.milevo.admin.ui.theme.Ink
import com.milevo.admin.ui.theme.Line
import com.milevo.admin.ui.theme.Mint
import com.milevo.admin.ui.theme.Paper
import com.milevo.admin.ui.theme.Secondary
import com.milevo.admin.ui.theme.Soft
import com.milevo.admin.ui.theme.Teal
import com.milevo.admin.ui.theme.TealOnMint

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// 批量动作确认页：选 1 项批量动作、按能力开关裁剪后的工作范围计数、节流提示、确认发送、
// 触发后的终态/余额名单与运行日志入口，以及触发后的冷却倒计时。
// 只读模式下不可发送。

private const val HTTP_NOT_IMPLEMENTED = 501
/**
 * Matched against PanelError.ServerError.httpCode in batchIssue; 429 is the only code that also
 * selects the longer cooldown in settleBatchFailure.
 */
private const val HTTP_TOO_MANY_REQUESTS = 429

/** 客户端节流：两次触发最少间隔秒数 + 被限流后冷却秒数。 */
private const val BATCH_MIN_INTERVAL_SECONDS: Int = 20
/**
 * Applied only after a 429; every other outcome, success, not-started or failure alike, uses the
 * 20-second interval.
 */
private const val BATCH_RATE_LIMIT_COOLDOWN_SECONDS: Int = 60

/** 选中动作对应的范围说明文案 res id（签到单独一条，其余共用）。 */
fun batchScopeNoteRes(action: BatchAction): Int =
    if (action == BatchAction.Checkin) R.string.batch_scope_checkin else R.string.batch_scope_other

/** 分类判定（429→限流 · 501→调度关 · 其余 ServerError→服务端 · 网络→连接 · 余底）。 */
fun batchIssue(error: PanelError): BatchIssue = when (error) {
    is PanelError.ServerError -> when (error.httpCode) {
        // Throttled is the only issue that settleBatchFailure maps to the 60-second cooldown.
        HTTP_TOO_MANY_REQUESTS -> BatchIssue.Throttled
        // A 501 is treated as the scheduler being off rather than as a generic server failure, so
        // it gets its own message in BatchIssueBlock.
        HTTP_NOT_IMPLEMENTED -> BatchIssue.SchedulerOff
        else -> BatchIssue.Server
    }
    is PanelError.NetworkError -> BatchIssue.Network
    else -> BatchIssue.Other
}

/** 带格式参数的可本地化正文（仅限流/调度已关有，余回落 [asText]）。 */
fun batchIssueTextRes(issue: BatchIssue): Int? = when (issue) {
    // Both resources take one format argument, which BatchIssueBlock fills with batchServerText.
    BatchIssue.Throttled -> R.string.batch_err_throttled
    // Server, Network and Other return null here, so their text comes from asText instead.
    BatchIssue.SchedulerOff -> R.string.batch_err_scheduler_off
    else -> null
}

/** ServerError 详属服务端 message（空退 HTTP code） */
fun batchServerText(error: PanelError.ServerError): String =
    error.serverMessage?.takeIf { it.isNotBlank() } ?: "HTTP ${error.httpCode}"

/** 计数口径：
 *  checkin=!global&&cap.checkin · travel=!global&&!enterprise&&cap.travel ·
 *  activity=!enterprise · keepalive=cap.keepalive · balance=cap.balance。
 *  accounts null → null（加载态）；registry null → null。 */
fun batchEligibleCount(
    accounts: List<AccountStatus>?,
    registry: ChannelRegistry?,
    action: BatchAction,
): Int? {
    // Null accounts means the overview has not loaded yet; returning null rather than 0 keeps the
    // scope card in its loading or error text instead of showing "none".
    if (accounts == null) return null
    // Checked before the empty-list case, so an empty account list still reads as loading until
    // the registry is also present.
    if (registry == null) return null
    // Both inputs are present and there is nothing to count, so the result is a definite zero and
    // the confirm button stays disabled.
    if (accounts.isEmpty()) return 0
    // Example for Checkin with three accounts: one with realm "global", one non-global whose
    // channel has checkin on, one whose channel key is unregistered; only the second counts,
    // giving 1.
    return accounts.count { account ->
        action.inScope(account, registry.capabilitiesOf(account.channel))
    }
}

/** 按通道键查能力开关；通道为空或未注册时为 null。 */
private fun ChannelRegistry.capabilitiesOf(channel: String?): ChannelCapabilities? {
    // A null or blank channel skips the lookup entirely; with duplicate keys in the registry the
    // first entry wins.
    val key = channel?.takeIf { it.isNotBlank() } ?: return null
    return channels.firstOrNull { it.key == key }?.capabilities
}

/**
 * Decides per account whether an action applies to it. A null capabilities object makes every
 * capability-gated action false, while Activity ignores capabilities and depends only on the
 * enterprise flag.
 */
private fun BatchAction.inScope(account: AccountStatus, capabilities: ChannelCapabilities?): Boolean {
    // Exact, case-sensitive string match; any other realm value, including null, counts as
    // non-global.
    val global = account.realm == "global"
    return when (this) {
        // The `== true` comparison turns a missing registry entry into "not eligible" instead of a
        // null.
        BatchAction.Checkin -> !global && capabilities?.checkin == true
        BatchAction.Travel ->
            !global && !account.enterprise && capabilities?.travel == true
        // Activity still counts accounts whose channel is blank or unregistered, unlike every
        // other action.
        BatchAction.Activity -> !account.enterprise
        BatchAction.Keepalive -> capabilities?.keepalive == true
        BatchAction.Balance -> capabilities?.balance == true
    }
}

/** 触发就绪：非发送中 ∧ 非只读模式 ∧ 冷却归零 ∧ 工作范围>0。 */
fun batchCanConfirm(
    eligible: Int?,
    busy: Boolean,
    cooldownLeftSeconds: Int,
    readOnly: Boolean,
): Boolean = !busy && !readOnly && cooldownLeftSeconds == 0 && eligible != null && eligible > 0

/** 冷却剩余秒数（向上取整）；截止时刻已过为 0。 */
fun cooldownSecondsLeft(cooldownUntilMillis: Long, nowMillis: Long): Int =
    ((cooldownUntilMillis - nowMillis + 999) / 1_000).coerceAtLeast(0).toInt()

/** 选择动作清掉上一结果；不改变失败提示与既有节流窗。 */
fun selectBatchAction(state: BatchConfirmState, action: BatchAction): BatchConfirmState =
    state.copy(selected = action, outcome = null)

/** 进入发送中，清掉上一结果与失败提示。 */
fun beginBatchAttempt(state: BatchConfirmState): BatchConfirmState =
    state.copy(busy = true, outcome = null, issue = null)

/** 成功结束：记录结果，并按普通节流延长冷却。 */
fun completeBatchAttempt(
    state: BatchConfirmState,
    outcome: BatchOutcome,
    nowMillis: Long,
): BatchConfirmState = state.copy(
    busy = false,
    outcome = outcome,
    issue = null,
    cooldownUntilMillis = maxOf(state.cooldownUntilMillis, nowMillis + BATCH_MIN_INTERVAL_SECONDS * 1_000L),
)

/** 失败不给 outcome；429 用较长冷却，其余用普通节流。 */
fun settleBatchFailure(
    state: BatchConfirmState,
    error: PanelError,
    nowMillis: Long,
): BatchConfirmState {
    // The cooldown length follows batchIssue, so only a ServerError with code 429 gets 60 seconds;
    // network errors and 501 get 20.
    val cooldownMillis = if (batchIssue(error) == BatchIssue.Throttled) {
        BATCH_RATE_LIMIT_COOLDOWN_SECONDS * 1_000L
    } else {
        BATCH_MIN_INTERVAL_SECONDS * 1_000L
    }
    // outcome is cleared and issue set in the same copy, so the issue and outcome blocks are never
    // shown together after an attempt.
    return state.copy(
        busy = false,
        outcome = null,
        issue = error,
        cooldownUntilMillis = maxOf(state.cooldownUntilMillis, nowMillis + cooldownMillis),
    )
}

/** started 为 true 才记为已入队，否则为未启动。 */
fun settleBatchStart(
    state: BatchConfirmState,
    started: Boolean,
    round: Int,
    nowMillis: Long,
): BatchConfirmState = completeBatchAttempt(
    state,
    if (started) BatchOutcome.Started(round) else BatchOutcome.NotStarted,
    nowMillis,
)

/** 余额响应 → 行（title 取 nickname，空则退 uid）。 */
fun batchBalanceRows(response: BalanceAllResponse): List<BatchBalanceRow> =
    response.accounts.map { status ->
        val creditsTotal = status.creditsTotal
        // Branch order matters: a positive total that isUnlimitedCredits recognises must fall to
        // Unlimited, so Known excludes it explicitly before Unlimited is tested.
        val kind = when {
            creditsTotal != null && creditsTotal > 0L && !isUnlimitedCredits(creditsTotal) ->
                BatchCreditsTotalKind.Known
            // Receives the nullable total; anything that is neither a positive known total nor
            // unlimited, such as null, 0 or a negative value, ends as Unknown.
            isUnlimitedCredits(creditsTotal) -> BatchCreditsTotalKind.Unlimited
            else -> BatchCreditsTotalKind.Unknown
        }
        // total is filled only for Known, where creditsTotal is proven non-null and positive, so
        // the `!!` cannot throw; other kinds carry an empty string that BatchBalanceRowView never
        // reads.
        BatchBalanceRow(
            uid = status.uid,
            title = status.nickname?.takeIf { it.isNotBlank() } ?: status.uid,
            credits = formatCount(status.credits),
            totalKind = kind,
            total = if (kind == BatchCreditsTotalKind.Known) formatCount(creditsTotal!!) else "",
        )
    }

/**
 * Hosts the whole screen. The batch state, the clock value and the scope-loading flags live in
 * remember, so they last as long as this composition. Every state change goes through the pure
 * helpers above, and submit is the only place that talks to the session for a batch.
 */
@Composable
fun BatchConfirmScreen(
    session: AppSession,
    onBack: () -> Unit,
    onOpenRunLog: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // This scope is cancelled when the screen leaves composition, so a request still running when
    // the user presses back is cancelled with it.
    val scope = rememberCoroutineScope()
    var state by remember { mutableStateOf(BatchConfirmState()) }
    // A separate clock value, updated by the ticker below, is what forces recomposition each
    // second; cooldownUntilMillis alone does not change while the countdown runs.
    var nowMillis by remember { mutableStateOf(System.currentTimeMillis()) }
    var scopeLoading by remember { mutableStateOf(true) }
    var scopeError by remember { mutableStateOf<PanelError?>(null) }

    // 进入时拉取总览与通道能力表，供工作范围计数使用；任一失败则记录首个错误。
    LaunchedEffect(Unit) {
        // The overview is refreshed before the channels are loaded, not in parallel, so the
        // registry request starts only after the overview returns.
        scopeLoading = true
        val overviewResult = session.refreshOverview()
        val registryResult = session.loadChannels()
        // When both calls fail, the overview error is the one kept and shown.
        scopeError = (overviewResult as? PanelResult.Err)?.error
            ?: (registryResult as? PanelResult.Err)?.error
        scopeLoading = false
    }

    // 冷却倒计时走 1Hz 状态时钟。
    LaunchedEffect(state.cooldownUntilMillis) {
        // Keyed on the deadline, so every new cooldown restarts this loop, and a deadline already
        // in the past skips it.
        while (state.cooldownUntilMillis > System.currentTimeMillis()) {
            nowMillis = System.currentTimeMillis()
            delay(1_000)
        }
        // One last update after the deadline passes lets cooldownLeftSeconds reach 0, which is
        // what re-enables the confirm button.
        nowMillis = System.currentTimeMillis()
    }

    val cooldownLeftSeconds = cooldownSecondsLeft(state.cooldownUntilMillis, nowMillis)
    val readOnly = session.readOnlyMode
    val overview = session.overview
    val channelRegistry = session.channelRegistry
    // Recomputed only when the overview, the registry or the selected action changes; a balance
    // sync that refreshes the overview therefore updates the count.
    val eligible = remember(overview, channelRegistry, state.selected) {
        batchEligibleCount(
            accounts = session.overview?.accounts,
            registry = session.channelRegistry,
            action = state.selected,
        )
    }
    // Recomputed on every recomposition; submit reads this captured value, so a tap counts only if
    // the last composed frame allowed it.
    val canConfirm = batchCanConfirm(eligible, state.busy, cooldownLeftSeconds, readOnly)

    // 仅在就绪时发送；余额同步走同步分支，其余走触发型端点。
    fun submit() {
        if (!canConfirm || state.busy) return
        // The action is captured before launching, so changing the selection while the request
        // runs cannot change which endpoint is called.
        val action = state.selected
        // Setting busy first disables the action rows and the confirm button before any
        // network call starts, which blocks a second submission.
        state = beginBatchAttempt(state)
        scope.launch {
            // Cooldowns are measured from the start of the attempt, not from the response; for
            // example, if the request takes 5 seconds, a success leaves about 15 of the 20 seconds
            // on the countdown.
            val startTimeMillis = System.currentTimeMillis()
            if (action == BatchAction.Balance) {
                // 余额同步直接回显结果，成功后刷新总览。
                when (val result = session.balanceAll()) {
                    is PanelResult.Ok -> {
                        // The balance response becomes the outcome as-is; its rows are built later
                        // in BatchOutcomeBlock.
                        state = completeBatchAttempt(
                            state,
                            BatchOutcome.Balances(result.value),
                            startTimeMillis,
                        )
                        // Runs after the state update, so the balance list is visible while the
                        // overview reloads, and the new overview changes the eligibility key
                        // above.
                        session.refreshOverview()
                    }
                    is PanelResult.Err -> {
                        state = settleBatchFailure(state, result.error, startTimeMillis)
                    }
                }
            } else {
                // started=false 时不递增轮次。
                when (val result = triggerAll(session, action)) {
                    is PanelResult.Ok -> {
                        // A successful HTTP response can still report that nothing started; that
                        // case becomes NotStarted but still applies the normal cooldown.
                        val started = result.value.started
                        state = settleBatchStart(
                            state,
                            started,
                            if (started) session.recordBatchTrigger() else 0,
                            startTimeMillis,
                        )
                    }
                    is PanelResult.Err -> {
                        state = settleBatchFailure(state, result.error, startTimeMillis)
                    }
                }
            }
        }
    }

    // The outer Box paints the page background; the inner column gives the top bar a fixed place
    // and lets the body take the remaining height and scroll.
    Box(modifier = modifier.fillMaxSize().background(Paper)) {
        Column(modifier = Modifier.fillMaxSize()) {
            ScreenTopBar(title = stringResource(R.string.batch_title), onBack = onBack)
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
            ) {
                Spacer(Modifier.height(12.dp))
                // 只读提示以灰底文字条给出。
                if (readOnly) {
                    Text(
                        text = stringResource(R.string.ov_readonly_banner),
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(Soft)
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        color = Secondary,
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                    )
                    Spacer(Modifier.height(12.dp))
                }
                // 说明卡。
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(Soft)
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                ) {
                    Text(
                        text = stringResource(R.string.batch_intro_title),
                        color = Ink,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = stringResource(R.string.batch_intro_body),
                        color = Secondary,
                        fontSize = 11.sp,
                        lineHeight = 17.sp,
                    )
                }
                Spacer(Modifier.height(20.dp))
                // 选择批量动作。
                SectionTitle(stringResource(R.string.batch_section_action))
                Spacer(Modifier.height(12.dp))
                // Rows appear in the declaration order of BatchAction, and every row is disabled
                // while a request is in flight.
                BatchAction.entries.forEach { action ->
                    BatchActionRow(
                        action = action,
                        selected = state.selected == action,
                        enabled = !state.busy,
                        onClick = {
                            state = selectBatchAction(state, action)
                        },
                    )
                    Spacer(Modifier.height(10.dp))
                }
                // 工作范围 + 节流提示。
                SectionTitle(stringResource(R.string.batch_section_scope))
                Spacer(Modifier.height(12.dp))
                // Receives the loading and error flags from the entry fetch so it can tell "still
                // loading" apart from "failed to load" when the count is null.
                BatchScopeCard(eligible = eligible, action = state.selected,
                    loading = scopeLoading,
                    loadError = scopeError)
                Spacer(Modifier.height(12.dp))
                WarningCard(
                    title = stringResource(R.string.batch_throttle_title),
                    lines = listOf(stringResource(R.string.batch_throttle_body)),
                    icon = Icons.Filled.Refresh,
                )
                // Issue and outcome are set and cleared together by the state helpers, so at most
                // one of these two blocks is shown after an attempt.
                state.issue?.let {
                    Spacer(Modifier.height(12.dp))
                    BatchIssueBlock(it)
                }
                state.outcome?.let {
                    Spacer(Modifier.height(12.dp))
                    BatchOutcomeBlock(it, onOpenRunLog)
                }
                // 确认 / 取消。
                Spacer(Modifier.height(16.dp))
                Row(modifier = Modifier.fillMaxWidth()) {
                    // The label switches to the running text while busy; enablement comes only
                    // from canConfirm.
                    BatchConfirmButton(
                        text = stringResource(
                            if (state.busy) R.string.batch_confirm_running
                            else R.string.batch_confirm,
                        ),
                        enabled = canConfirm,
                        onClick = { submit() },
                        modifier = Modifier.weight(1f),
                    )
                    Spacer(Modifier.width(8.dp))
                    // Cancel stays active even while a request runs; leaving the screen cancels
                    // the coroutine started by submit.
                    BatchCancelButton(
                        text = stringResource(R.string.ov_cancel),
                        onClick = onBack,
                        modifier = Modifier.weight(1f),
                    )
                }
                Spacer(Modifier.height(10.dp))
                // During a cooldown the countdown replaces the normal note and turns red; at 0 the
                // note returns.
                Text(
                    text = if (cooldownLeftSeconds > 0) {
                        stringResource(R.string.batch_cooldown, cooldownLeftSeconds)
                    } else {
                        stringResource(R.string.batch_confirm_note)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    color = if (cooldownLeftSeconds > 0) Danger else Secondary,
                    fontSize = 11.sp,
                    lineHeight = 16.sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(28.dp))
            }
        }
    }
}

/** 批量动作 → 触发型端点调用（余额同步不经此处）。 */
private suspend fun triggerAll(
    session: AppSession,
    action: BatchAction,
): PanelResult<BatchStartResponse> = when (action) {
    BatchAction.Checkin -> session.checkinAll()
    BatchAction.Travel -> session.travelAll()
    BatchAction.Activity -> session.activityAll()
    BatchAction.Keepalive -> session.keepaliveAll()
    // Reaching this branch throws an IllegalStateException; submit sends Balance to balanceAll
    // before calling this function, so the branch is only hit if that routing changes.
    BatchAction.Balance -> error("balance_all 走同步分支，不应经触发型派发")
}

/** 批量动作卡：标题/说明 + 选中状态 Pill；禁用时不可点。 */
@Composable
private fun BatchActionRow(
    action: BatchAction,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Passing null rather than a no-op removes the click handling, so the card does not react
    // while a request is busy.
    AsterCard(onClick = if (enabled) onClick else null) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 15.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = stringResource(action.titleRes),
                    color = Ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    text = stringResource(action.descRes),
                    color = Secondary,
                    fontSize = 11.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.width(10.dp))
            // 已选 Good / 未选 Neutral。
            StatusPill(
                text = stringResource(
                    if (selected) R.string.batch_pill_selected else R.string.batch_pill_unselected,
                ),
                kind = if (selected) PillKind.Good else PillKind.Neutral,
                width = 70.dp,
                height = 26.dp,
            )
        }
    }
}

/** 工作范围卡：符合条件的账号数与范围说明。 */
@Composable
private fun BatchScopeCard(
    eligible: Int?,
    action: BatchAction,
    loading: Boolean,
    loadError: PanelError?,
) {
    // The headline text has four states; the notes below it are the same for every count and
    // change only with the selected action.
    AsterCard {
        Column(modifier = Modifier.fillMaxWidth().padding(20.dp)) {
            Text(
                text = when {
                    // While the entry fetch runs, the loading text wins even if an earlier error
                    // is still recorded.
                    eligible == null && loading -> stringResource(R.string.batch_scope_loading)
                    // 拉取失败且无计数时显示失败原因。
                    eligible == null && loadError != null -> loadError.asText()
                    // The count is still null but nothing failed and nothing is loading, for
                    // example when the overview has no account list; the loading text is reused.
                    eligible == null -> stringResource(R.string.batch_scope_loading)
                    // Only an exact zero turns the headline red; loading, error and positive
                    // counts stay in Ink.
                    eligible == 0 -> stringResource(R.string.batch_scope_none)
                    else -> stringResource(R.string.batch_scope_count, eligible)
                },
                color = if (eligible == null || eligible != 0) Ink else Danger,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = if (eligible == null && loadError != null) 3 else 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = stringResource(batchScopeNoteRes(action)),
                color = Secondary,
                fontSize = 11.sp,
                lineHeight = 17.sp,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = stringResource(R.string.batch_scope_disabled),
                color = Secondary,
                fontSize = 11.sp,
                lineHeight = 17.sp,
            )
            Text(
                text = stringResource(R.string.batch_scope_server),
                color = Secondary,
                fontSize = 11.sp,
                lineHeight = 17.sp,
            )
        }
    }
}

/** 触发失败块：429/501 的服务端错误给专用文案，余回落 [asText]。 */
@Composable
private fun BatchIssueBlock(e: PanelError) {
    // Non-null only for Throttled and SchedulerOff, both of which come from a ServerError, so the
    // cast below succeeds in every case where it is attempted.
    val priority = batchIssueTextRes(batchIssue(e))
    // The format argument is the server message, or "HTTP <code>" when that message is blank;
    // every other error falls through to asText.
    val text = (priority?.let { msg -> (e as? PanelError.ServerError)
        ?.let { stringResource(msg, batchServerText(it)) } })
        ?: e.asText()
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(DangerBg)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        color = Danger,
        fontSize = 12.sp,
        lineHeight = 18.sp,
    )
}

/** 终态块：Started=浅绿容器 + 运行日志入口；NotStarted=灰条；Balances=余额名单。 */
@Composable
private fun BatchOutcomeBlock(outcome: BatchOutcome, onOpenRunLog: () -> Unit) {
    // Each outcome kind has its own look: a mint panel with a run-log link for Started, a grey
    // strip for NotStarted, and a card listing the returned accounts for Balances.
    when (outcome) {
        is BatchOutcome.Started -> Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Mint)
                .padding(16.dp),
        ) {
            // The round number is the one returned by recordBatchTrigger and appears in both the
            // headline and the round note below.
            Text(
                text = stringResource(R.string.batch_started, outcome.round),
                color = TealOnMint,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = stringResource(R.string.batch_started_progress),
                color = Secondary,
                fontSize = 11.sp,
                lineHeight = 17.sp,
            )
            Text(
                text = stringResource(R.string.batch_started_round_note, outcome.round),
                color = Secondary,
                fontSize = 11.sp,
                lineHeight = 17.sp,
            )
            Spacer(Modifier.height(8.dp))
            // This is the only path to the run log from this screen and exists only for a Started
            // outcome.
            Text(
                text = stringResource(R.string.batch_open_run_log),
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onOpenRunLog)
                    .padding(vertical = 4.dp),
                color = Teal,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // NotStarted has no run-log link, since no round was recorded for it.
        BatchOutcome.NotStarted -> Text(
            text = stringResource(R.string.batch_not_started),
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(Soft)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            color = Secondary,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )
        is BatchOutcome.Balances -> {
            // Keyed on the outcome, so rows are rebuilt only when a new balance result arrives,
            // not on every clock tick.
            val rows = remember(outcome) { batchBalanceRows(outcome.response) }
            AsterCard {
                Column(modifier = Modifier.fillMaxWidth()) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 20.dp, vertical = 16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = stringResource(R.string.batch_balance_title),
                            color = Ink,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Spacer(Modifier.weight(1f))
                        // The summary counts the rows returned by the server, not the eligible
                        // count shown in the scope card.
                        Text(
                            text = stringResource(R.string.batch_balance_summary, rows.size),
                            color = Secondary,
                            fontSize = 11.sp,
                        )
                    }
                    // With no rows the header stays and an empty-state message is shown below it
                    // in place of the list.
                    if (rows.isEmpty()) {
                        EmptyState(
                            title = stringResource(R.string.batch_scope_none),
                            hint = stringResource(R.string.batch_scope_server),
                        )
                    }
                    rows.forEach { row ->
                        HDivider(modifier = Modifier.padding(start = 20.dp, end = 20.dp))
                        BatchBalanceRowView(row)
                    }
                }
            }
        }
    }
}

/**
 * Renders one balance row: name and uid on the left, credits on the right in the form chosen by
 * the row's total kind.
 */
@Composable
private fun BatchBalanceRowView(row: BatchBalanceRow) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = row.title,
                color = Ink,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = stringResource(R.string.batch_uid, row.uid),
                color = Secondary,
                fontSize = 11.sp,
            )
        }
        Spacer(Modifier.width(10.dp))
        Text(
            text = when (row.totalKind) {
                BatchCreditsTotalKind.Known -> stringResource(
                    R.string.batch_balance_value, row.credits, row.total,
                )
                // Uses the same "credits / total" format as Known, with the localized unlimited
                // word as the total.
                BatchCreditsTotalKind.Unlimited -> stringResource(
                    R.string.batch_balance_value,
                    row.credits,
                    stringResource(R.string.batch_balance_unlimited),
                )
                // With an unknown total only the formatted credits are shown, with no separator.
                BatchCreditsTotalKind.Unknown -> row.credits
            },
            color = Teal,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Destructive-styled confirm button; when disabled it is dimmed and clickable(enabled = false)
 * ignores taps, so enablement is controlled only by the caller.
 */
@Composable
private fun BatchConfirmButton(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .height(50.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (enabled) DangerBg else DangerBg.copy(alpha = 0.5f))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = if (enabled) Danger else Danger.copy(alpha = 0.45f),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Outline button with no enabled flag; it always runs onClick.
 */
@Composable
private fun BatchCancelButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .height(50.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White)
            .border(1.dp, Line, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = Teal,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
