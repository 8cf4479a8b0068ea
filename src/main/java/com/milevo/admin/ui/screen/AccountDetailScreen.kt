/*
 * Shows one account's detail screen. The account and its channel are looked up in AppSession by
 * uid, and the screen renders a header card, a status card, an operations grid and a capabilities
 * card inside a pull-to-refresh list. Every operation goes through runOperation, which uses the
 * shared opBusy flag to block concurrent runs, calls session.accountOperation, turns the outcome
 * into a message with operationMessage, and refreshes the overview. Removal takes an extra step:
 * the remove entry only sets confirmRemove, and only the AlertDialog's confirm button passes
 * AccountOp.REMOVE to runOperation. The channel's capabilities decide which operation tiles appear
 * and which capability labels are listed.
 */
package com.milevo.admin.ui.screen

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milevo.admin.R
import com.milevo.admin.data.PanelResult
import com.milevo.admin.data.dto.AccountOp
import com.milevo.admin.data.dto.AccountOpResult
import com.milevo.admin.data.dto.AccountStatus
import com.milevo.admin.data.dto.ChannelCapabilities
import com.milevo.admin.ui.AccountVisualStatus
import com.milevo.admin.ui.AppSession
import com.milevo.admin.ui.asText
import com.milevo.admin.ui.components.AsterCard
import com.milevo.admin.ui.components.HDivider
import com.milevo.admin.ui.components.InfoRow
import com.milevo.admin.ui.components.PillKind
import com.milevo.admin.ui.components.ScreenTopBar
import com.milevo.admin.ui.components.SectionTitle
import com.milevo.admin.ui.components.StatusPill
import com.milevo.admin.ui.theme.danger
import com.milevo.admin.ui.theme.dangerBg
import com.milevo.admin.ui.theme.deep
import com.milevo.admin.ui.theme.ink
import com.milevo.admin.ui.theme.mint
import com.milevo.admin.ui.theme.onDeepLabel
import com.milevo.admin.ui.theme.onDeepMuted
import com.milevo.admin.ui.theme.onDeepProgress
import com.milevo.admin.ui.theme.onDeepTrack
import com.milevo.admin.ui.theme.paper
import com.milevo.admin.ui.theme.secondary
import com.milevo.admin.ui.theme.soft
import com.milevo.admin.ui.theme.teal
import com.milevo.admin.ui.creditPercent
import com.milevo.admin.ui.enabledLabels
import com.milevo.admin.ui.formatCount
import com.milevo.admin.ui.friendlyTimeText
import com.milevo.admin.ui.isUnlimitedCredits
import com.milevo.admin.ui.labelRes
import com.milevo.admin.ui.visualStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 账号详情：展示单个账号的状态、可执行操作与渠道能力。
 * 删除操作需先确认；操作进行中禁用操作按钮。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountDetailScreen(
    session: AppSession,
    uid: String,
    onBack: () -> Unit,
    onOpenLogs: () -> Unit,
    showMessage: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Captured here so that runOperation and operationMessage can resolve strings with getString
    // inside a coroutine, after the composition has finished.
    val context = LocalContext.current
    // This scope is cancelled when the screen leaves composition, and so are any refresh or
    // operation coroutines still running in it.
    val scope = rememberCoroutineScope()
    // Only the pull gesture sets this flag. The first load in the LaunchedEffect below therefore
    // shows no refresh indicator.
    val refreshing = remember { mutableStateOf(false) }
    // Shared by runOperation, the operation tiles and the remove entry. It is true from the moment
    // an operation starts until its coroutine ends, and while it is true all of those controls are
    // disabled.
    val opBusy = remember { mutableStateOf(false) }
    // When true, the removal dialog at the bottom of this function is shown; every dialog button
    // sets it back to false.
    val confirmRemove = remember { mutableStateOf(false) }

    // Keyed on uid, so this runs on first entry and again only when uid changes, not on every
    // recomposition. Channels are loaded first and the overview is refreshed second, in the same
    // coroutine.
    LaunchedEffect(uid) {
        session.loadChannels()
        session.refreshOverview()
    }

    // Read during composition from whatever the session holds at that moment. A null result
    // selects the not-found branch and also suppresses the removal dialog.
    val account = session.account(uid)
    // A null account or a null channel id is passed straight through, so channelInfo must accept
    // null.
    val channelInfo = session.channelInfo(account?.channel)
    // 渠道信息缺失时使用默认能力
    val caps = channelInfo?.capabilities ?: ChannelCapabilities()

    // The top bar keeps its natural height, and weight(1f) on the refresh box gives the list all
    // of the remaining height.
    Column(
        modifier = modifier.fillMaxSize().background(paper),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The trailing logs action only calls onOpenLogs; it passes no uid, so the caller decides
        // which logs to open.
        ScreenTopBar(
            title = stringResource(R.string.det_title),
            onBack = onBack,
            trailing = {
                Text(
                    text = stringResource(R.string.det_logs_action),
                    modifier = Modifier.clickable(onClick = onOpenLogs).padding(6.dp),
                    color = teal,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            },
        )
        // Pulling calls refreshOverview only. Channels are not reloaded here, so caps can change
        // only if the session's channel data changes some other way.
        PullToRefreshBox(
            isRefreshing = refreshing.value,
            onRefresh = {
                scope.launch {
                    // The flag is raised inside the coroutine and cleared only after
                    // refreshOverview returns, so the indicator stays visible for the whole
                    // refresh.
                    refreshing.value = true
                    session.refreshOverview()
                    refreshing.value = false
                }
            },
            modifier = Modifier.fillMaxWidth().weight(1f),
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 32.dp),
            ) {
                // This branch shows only a message and a back button; the status, operations and
                // capabilities sections are not composed.
                if (account == null) {
                    item { Spacer(Modifier.height(20.dp)) }
                    item {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(14.dp),
                        ) {
                            Text(
                                text = stringResource(R.string.det_not_found),
                                color = secondary,
                                fontSize = 13.sp,
                                textAlign = TextAlign.Center,
                                lineHeight = 20.sp,
                            )
                            // The back action is built from a clipped, clickable Box rather than a
                            // button component, and it calls the same onBack as the top bar.
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(teal)
                                    .clickable(onClick = onBack)
                                    .padding(horizontal = 20.dp, vertical = 11.dp),
                            ) {
                                Text(
                                    text = stringResource(R.string.det_back),
                                    color = Color.White,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                    }
                } else {
                    // The header label falls back from the channel display name to the channel id,
                    // then to a dash, skipping blank values.
                    // A null channelInfo passes a null display name, so channelLabel gets only the account to
                    // label from.
                    item { DetailHeaderCard(account, channelLabel(account, channelInfo?.displayName)) }
                    item { Spacer(Modifier.height(14.dp)) }
                    item { StatusSection(account) }
                    item { Spacer(Modifier.height(14.dp)) }
                    item {
                        // Read at composition. When it is true, OperationsSection shows only a
                        // banner, so neither runOp nor onRequestRemove can be triggered.
                        val readOnly = session.readOnlyMode
                        // Goes to both the tiles and the remove entry, so a single in-flight
                        // operation disables every action in the section.
                        val canOperate = !opBusy.value
                        // Remembering the lambda keeps its identity stable across recompositions
                        // until one of the listed keys changes. opBusy is not a key because it is
                        // the same remembered state object for the life of the screen.
                        val runOp = remember(scope, session, uid, showMessage, context, onBack) {
                            { op: AccountOp ->
                                runOperation(
                                    scope = scope,
                                    opBusy = opBusy,
                                    session = session,
                                    uid = uid,
                                    showMessage = showMessage,
                                    context = context,
                                    onBack = onBack,
                                    op = op
                                )
                                // Makes the lambda's result Unit, so it matches the (AccountOp) ->
                                // Unit type that OperationsSection expects.
                                Unit
                            }
                        }
                        // Removal is not run here; this only raises the confirmation flag.
                        // REMOVE never appears in the grid. It is reachable only through onRemove
                        // and the confirmation dialog.
                        val onRequestRemove = remember { { confirmRemove.value = true } }
                        // The caps passed here are the same object that CapabilitiesSection shows.
                        // When channel info is missing, both use the defaults of
                        // ChannelCapabilities().
                        OperationsSection(
                            caps = caps,
                            readOnly = readOnly,
                            enabled = canOperate,
                            onAction = runOp,
                            onRemove = onRequestRemove
                        )
                    }
                    item { Spacer(Modifier.height(14.dp)) }
                    // Lists only the capability labels; this section has no actions.
                    item { CapabilitiesSection(caps) }
                }
            }
        }
    }

    // Both conditions must hold. If the account disappears while the flag is still true, the
    // dialog is hidden but the flag stays set, so the dialog reappears if the account comes back.
    if (confirmRemove.value && account != null) {
        // Dismissing by tapping outside or pressing back only clears the flag; no operation runs.
        AlertDialog(
            onDismissRequest = { confirmRemove.value = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmRemove.value = false
                    runOperation(scope, opBusy, session, uid, showMessage, context, onBack, AccountOp.REMOVE)
                }) {
                    // The confirm label uses the danger color, the same as the remove entry that
                    // opened this dialog.
                    Text(
                        text = stringResource(R.string.det_remove_confirm),
                        color = danger,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmRemove.value = false }) {
                    // Cancel only clears the flag, the same effect as dismissing the dialog.
                    Text(
                        text = stringResource(R.string.det_cancel),
                        color = secondary,
                        fontSize = 12.sp,
                    )
                }
            },
            title = {
                Text(
                    text = stringResource(R.string.det_remove_title),
                    color = ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
            },
            text = {
                // 确认文案内联显示名与 uid
                val target = account.nickname?.takeIf { it.isNotBlank() } ?: account.uid
                Text(
                    text = stringResource(R.string.det_remove_message, target, account.uid),
                    fontSize = 13.sp,
                    lineHeight = 20.sp,
                )
            },
        )
    }
}

/**
 * 执行一次账号操作：进行中防重入 → 调用 → 按结果反馈。
 * 成功后刷新概览；移除成功后返回上一页。
 */
private fun runOperation(
    scope: CoroutineScope,
    opBusy: MutableState<Boolean>,
    session: AppSession,
    uid: String,
    showMessage: (String) -> Unit,
    context: Context,
    onBack: () -> Unit,
    op: AccountOp,
) {
    // Reentrancy guard: a call that arrives while another operation is running returns at once,
    // with no message. A confirmed removal is dropped the same way if another operation is still
    // busy.
    if (opBusy.value) return
    // Set before launching, so a second tap in the same frame already sees the flag.
    opBusy.value = true
    // Runs in the screen's scope. If the screen leaves composition first, the coroutine is
    // cancelled, and the result is never shown.
    scope.launch {
        // On Err, only the error text is shown: no overview refresh and no navigation.
        when (val result = session.accountOperation(uid, op)) {
            is PanelResult.Err -> showMessage(result.error.asText(context))
            is PanelResult.Ok -> {
                // The feedback is shown before the refresh starts, so the user sees it without
                // waiting for refreshOverview.
                showMessage(operationMessage(context, result.value, op))
                // After every successful operation the overview is refreshed, so the header and
                // the status reflect the change.
                session.refreshOverview()
                // Only a successful REMOVE navigates back. A failed removal leaves the user on
                // this screen with the error message.
                if (op == AccountOp.REMOVE) onBack()
            }
        }
        // Cleared last, after the refresh and any navigation, so the controls stay disabled for
        // that whole time.
        opBusy.value = false
    }
}

/** 头卡渠道标签：优先渠道显示名，其次渠道 id，都为空时显示破折号 */
private fun channelLabel(account: AccountStatus, displayName: String?): String =
    displayName?.takeIf { it.isNotBlank() }
        ?: account.channel?.takeIf { it.isNotBlank() }
        ?: "—"

/**
 * Draws the dark header card in rows: the channel label and the status pill, then the display
 * name, then the remaining credit line, then an optional progress bar.
 */
@Composable
private fun DetailHeaderCard(account: AccountStatus, label: String) {
    val status = account.visualStatus()
    // May be null. A null value hides both the percentage text and the progress bar below.
    val percent = creditPercent(account.credits, account.creditsTotal)
    // When unlimited, the remaining count is replaced by a fixed label and the total text is left
    // out.
    val unlimited = isUnlimitedCredits(account.creditsTotal)

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(deep)
            .padding(20.dp),
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The label is upper-cased but the realm is not. For example, label "alpha" with
                // realm "eu" gives "ALPHA  /  eu". A blank or null realm appends nothing.
                val definitionLabel = buildString {
                    append(label.uppercase())
                    account.realm?.takeIf { it.isNotBlank() }?.let { append("  /  $it") }
                }
                Text(
                    text = definitionLabel,
                    color = onDeepLabel,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.weight(1f))
                // The pill's size is fixed at 70 by 27 dp, so a long status label has to fit
                // inside that box.
                StatusPill(stringResource(status.labelRes()), PillKind.Dark, Modifier, 70.dp, 27.dp)
            }
            Spacer(Modifier.height(12.dp))
            // A null or blank nickname falls back to the uid, the same rule the removal dialog
            // uses.
            Text(
                text = account.nickname?.takeIf { it.isNotBlank() } ?: account.uid,
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )

            Spacer(Modifier.height(18.dp))
            Text(
                text = stringResource(R.string.det_credit_remaining),
                color = onDeepLabel,
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.Bottom) {
                val remainText = if (unlimited) {
                    stringResource(R.string.det_credit_unlimited)
                } else {
                    formatCount(account.credits)
                }
                Text(
                    text = remainText,
                    color = Color.White,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Bold,
                )
                if (!unlimited) {
                    Spacer(Modifier.width(8.dp))
                    // A null total or one of 0 or less shows the unknown-total text. A positive
                    // total, for example 5000, shows the of-total string with 5000 formatted by
                    // formatCount.
                    val totalText = account.creditsTotal?.takeIf { it > 0L }
                        ?.let { stringResource(R.string.det_credit_of_total, formatCount(it)) }
                        ?: stringResource(R.string.det_credit_total_unknown)
                    Text(text = totalText, color = onDeepMuted, fontSize = 12.sp)
                }
                // This weighted spacer pushes the percentage to the right edge of the row.
                Spacer(Modifier.weight(1f))
                if (percent != null) {
                    Text(
                        text = "$percent%",
                        color = Color.White,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            // The track and the fill share a height and corner radius, so the fill reads as a bar
            // inside the track.
            percent?.let {
                Spacer(Modifier.height(10.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(7.dp)
                        .clip(RoundedCornerShape(3.5.dp))
                        .background(onDeepTrack),
                ) {
                    // The fill width is a fraction of the track width. For example, a percent of
                    // 40 gives fillMaxWidth(0.4f).
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(it / 100f)
                            .height(7.dp)
                            .clip(RoundedCornerShape(3.5.dp))
                            .background(onDeepProgress),
                    )
                }
            }
        }
    }
}

/** "状态"段：健康度 / 上次成功 / 原因 / uid */
@Composable
private fun StatusSection(account: AccountStatus) {
    // The status is computed separately from the header's and drives both the text and the color
    // of the health row.
    val status = account.visualStatus()
    // disabledReason takes priority over reason, and blank strings count as absent. When both are
    // absent, the reason row and its divider are left out.
    val reason = account.disabledReason?.takeIf { it.isNotBlank() }
        ?: account.reason?.takeIf { it.isNotBlank() }
    SectionTitle(title = stringResource(R.string.det_status_title))
    Spacer(Modifier.height(12.dp))
    AsterCard {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 16.dp),
        ) {
            // 健康度行：健康为 teal，其余为 danger
            InfoRow(
                label = stringResource(R.string.det_health),
                value = if (status == AccountVisualStatus.Healthy) {
                    // The healthy state uses a dedicated string; every other state reuses the
                    // status label shown in the header pill.
                    stringResource(R.string.det_health_ok)
                } else {
                    stringResource(status.labelRes())
                },
                color = if (status == AccountVisualStatus.Healthy) teal else danger,
            )
            Spacer(Modifier.height(14.dp))
            HDivider()
            Spacer(Modifier.height(14.dp))
            // friendlyTimeText may return null, and a dash is shown in that case.
            InfoRow(
                label = stringResource(R.string.det_last_success),
                value = account.lastSuccess.friendlyTimeText() ?: "—",
            )
            reason?.let {
                Spacer(Modifier.height(14.dp))
                HDivider()
                Spacer(Modifier.height(14.dp))
                InfoRow(label = stringResource(R.string.det_reason), value = it)
            }
            Spacer(Modifier.height(14.dp))
            HDivider()
            Spacer(Modifier.height(14.dp))
            // The uid row uses normal weight, unlike the default weight of the other rows.
            InfoRow(
                label = stringResource(R.string.det_uid),
                value = account.uid,
                fontWeight = FontWeight.Normal,
            )
        }
    }
}

/**
 * "操作"段：只读时仅显示说明；否则按渠道能力列出两列操作网格，末尾为删除入口。
 */
@Composable
private fun OperationsSection(
    caps: ChannelCapabilities,
    readOnly: Boolean,
    enabled: Boolean,
    onAction: (AccountOp) -> Unit,
    onRemove: () -> Unit,
) {
    SectionTitle(title = stringResource(R.string.det_ops_title))
    Spacer(Modifier.height(12.dp))

    // Returns early, so in read-only mode neither the operation grid nor the remove entry is
    // composed.
    if (readOnly) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(soft)
                .padding(18.dp),
        ) {
            Text(
                text = stringResource(R.string.det_readonly_banner),
                color = secondary,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )
        }
        return
    }

    // 余额、签到按能力出现，其余四项恒定
    val action = buildList {
        // The grid always holds four to six tiles: balance and checkin appear first when their
        // capabilities are set, followed by revive, pause, resume and disable in that order.
        if (caps.balance) add(OpAction(AccountOp.BALANCE, R.string.det_op_balance, Icons.Filled.Refresh))
        if (caps.checkin) add(OpAction(AccountOp.CHECKIN, R.string.det_op_checkin, Icons.Filled.Done))
        add(OpAction(AccountOp.REVIVE, R.string.det_op_revive, Icons.Filled.Check))
        add(OpAction(AccountOp.PAUSE, R.string.det_op_pause, Icons.Filled.Lock))
        add(OpAction(AccountOp.RESUME, R.string.det_op_resume, Icons.Filled.PlayArrow))
        add(OpAction(AccountOp.DISABLE, R.string.det_op_disable, Icons.Filled.Clear))
    }

    // 两列网格，奇数行补空位
    action.chunked(2).forEach { row ->
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Each tile calls onAction with its own AccountOp. The grid never includes REMOVE.
            row.forEach { op ->
                OpTile(
                    op = op,
                    enabled = enabled,
                    modifier = Modifier.weight(1f),
                    onClick = { onAction(op.op) },
                )
            }
            // Fills the empty cell so a lone tile keeps half the width. For example, five tiles
            // make rows of 2, 2 and 1, and the last row gets this spacer.
            if (row.size == 1) Spacer(Modifier.weight(1f))
        }
        // Added after every row, including the last one, which also spaces the grid from the
        // remove entry.
        Spacer(Modifier.height(12.dp))
    }

    // 删除入口：点击后弹出确认框
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(dangerBg)
            .clickable(enabled = enabled, onClick = onRemove)
            .padding(vertical = 13.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The remove entry is clickable only when enabled, and it only calls onRemove, which
        // raises the confirmation flag.
        Text(
            text = stringResource(R.string.det_remove),
            color = danger,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Pairs an operation with the string resource and icon its tile shows. OpTile reads labelRes and
 * icon, and the click handler sends op.
 */
private data class OpAction(
    val op: AccountOp,
    val labelRes: Int,
    val icon: ImageVector
)

/**
 * 单个操作磁贴：图标 + 文案，不可用时图标半透明
 */
@Composable
private fun OpTile(
    op: OpAction,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    /**
     * When disabled, clickable ignores taps, and only the colors below change to show that state.
     */
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(13.dp))
            .background(Color.White)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 19.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description is set, so the label text beside the icon carries the meaning.
        Icon(
            imageVector = op.icon,
            contentDescription = null,
            tint = if (enabled) teal else teal.copy(alpha = 0.4f),
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(10.dp))
        // The label turns to the secondary color when disabled, alongside the icon's 0.4 alpha
        // tint.
        Text(
            text = stringResource(op.labelRes),
            color = if (enabled) ink else secondary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * "渠道能力"段：已启用能力的标签
 */
@Composable
private fun CapabilitiesSection(caps: ChannelCapabilities) {
    // Each label is a string resource id passed to stringResource. An empty list shows the
    // no-capabilities text instead.
    val labels = caps.enabledLabels()
    SectionTitle(title = stringResource(R.string.det_caps_title))
    Spacer(Modifier.height(12.dp))
    AsterCard {
        Column(modifier = Modifier.fillMaxWidth().padding(18.dp)) {
            if (labels.isEmpty()) {
                // 无已启用能力时显示说明
                Text(
                    text = stringResource(R.string.det_caps_none),
                    color = secondary,
                    fontSize = 12.sp,
                )
            } else {
                // All labels sit in one Row with 8 dp gaps.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    labels.forEach { res ->
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(13.dp))
                                .background(mint)
                                .padding(horizontal = 14.dp, vertical = 7.dp),
                        ) {
                            Text(
                                text = stringResource(res),
                                color = teal,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
            }
        }
    }
    // The note appears below the card in every case, including when no capability is enabled.
    Spacer(Modifier.height(10.dp))
    Text(
        text = stringResource(R.string.det_caps_note),
        color = secondary,
        fontSize = 11.sp,
    )
}

/** 把 [AccountOpResult] 译成操作反馈短句 */
private fun operationMessage(
    context: Context,
    result: AccountOpResult,
    op: AccountOp,
): String = when (op) {
    // The branches are checked in order. supported must be exactly false, since null does not
    // count. Then a non-blank balanceError, then credits. For example, with supported null,
    // balanceError empty and credits 120, the result is the balance-ok string with formatted 120.
    AccountOp.BALANCE -> when {
        result.supported == false -> result.notice?.takeIf { it.isNotBlank() }
            ?: context.getString(R.string.det_op_balance_unsupported)
        !result.balanceError.isNullOrBlank() -> result.balanceError
        result.credits != null -> context.getString(
            R.string.det_op_balance_ok,
            formatCount(result.credits),
        )
        else -> context.getString(R.string.det_op_done)
    }
    // A non-blank checkinMessage wins. Otherwise checkinDone == true gives the already-checked-in
    // text, and false or null gives the done text.
    AccountOp.CHECKIN -> result.checkinMessage?.takeIf { it.isNotBlank() }
        ?: if (result.checkinDone == true) context.getString(R.string.det_op_checkin_already)
        else context.getString(R.string.det_op_checkin_done)
    // This is still the success path, so runOperation navigates back either way; a non-blank
    // fileError only switches to the message variant that includes it.
    AccountOp.REMOVE -> if (!result.fileError.isNullOrBlank()) {
        context.getString(R.string.det_op_removed_file_error, result.fileError)
    } else {
        context.getString(R.string.det_op_removed)
    }
    else -> context.getString(R.string.det_op_done)
}
