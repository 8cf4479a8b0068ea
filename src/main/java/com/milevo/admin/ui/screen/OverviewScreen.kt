/*
 * Shows the admin overview screen and keeps it refreshed: while the screen's lifecycle is at least
 * STARTED, overviewErrorLoop calls session.refreshOverview every few seconds and writes only the
 * latest PanelError into a local state holder. The UI reads session.overview and session.profile
 * directly and never writes them itself; it renders the connection card, an optional error banner,
 * the pool summary with its status grid and legend, the generic-route preview, the quick add
 * action, attention cards, the portal card and an empty-pool hint. rememberAttentionItems turns
 * one OverviewResponse into a capped, ordered list of cards. A local flag opens the connection
 * dialog, whose confirm button launches session.disconnect in the screen's coroutine scope.
 */
package com.milevo.admin.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.milevo.admin.R
import com.milevo.admin.data.PanelError
import com.milevo.admin.data.PanelResult
import com.milevo.admin.data.dto.AccountStatus
import com.milevo.admin.data.dto.GenericRouteStats
import com.milevo.admin.data.dto.OverviewResponse
import com.milevo.admin.ui.AccountVisualStatus
import com.milevo.admin.ui.AppSession
import com.milevo.admin.ui.GenericRouteLayerStat
import com.milevo.admin.ui.arrayColor
import com.milevo.admin.ui.asText
import com.milevo.admin.ui.creditPercent
import com.milevo.admin.ui.formatCount
import com.milevo.admin.ui.genericRouteDegrades
import com.milevo.admin.ui.genericRouteLayers
import com.milevo.admin.ui.genericRouteTotalHits
import com.milevo.admin.ui.components.*
import com.milevo.admin.ui.theme.*
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// 状态阵列每行 16 格
private const val ARRAY_COLUMNS = 16
// 额度 <= 该百分比视为低额度
private const val LOW_CREDIT_PERCENT = 15
// 低额度提醒最多列出 3 个账号
private const val MAX_CREDIT_ALERTS = 3
/**
 * Pause after each refresh finishes, not a fixed period: a refresh that takes 1 s followed by this
 * delay gives about 6 s between request starts.
 */
private const val REFRESH_INTERVAL_MS = 5000L

// 顶部状态指示 + 深色池子卡 + 快捷操作 + 注意卡 + 空池引导 + 连接切换
// 无"手动刷新"按钮（TopBar 不放刷新图标）
@Composable
fun OverviewScreen(
    session: AppSession,
    onOpenAccount: (String) -> Unit,
    onAddAccount: () -> Unit,
    onOpenGenericRoute: () -> Unit,
    onOpenPortal: () -> Unit,
    showMessage: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Used as the LaunchedEffect key, so the polling effect restarts if a different lifecycle
    // owner is supplied.
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Kept as a MutableState object, not only a delegated var, so the same holder can be handed to
    // the suspend loop that writes error.value; errorState below reads and writes this same state.
    val errorHolder = remember { mutableStateOf<PanelError?>(null) }
    var errorState by errorHolder
    var connectionDialogVisible by remember { mutableStateOf(false) }

    LaunchedEffect(lifecycleOwner) {
        // repeatOnLifecycle cancels the block when the lifecycle drops below STARTED and
        // relaunches it on return, so polling stops in the background and a fresh refresh runs at
        // once on each return; the loop itself never ends.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            overviewErrorLoop(session, errorHolder)
        }
    }

    val overview = session.overview
    val profile = session.profile
    // The syncing placeholder at the overview == null branch appears only when this flag is true,
    // so while no overview exists the body can be briefly blank.
    val showLoading = rememberDelayedLoading(active = overview == null)

    Column(modifier = modifier.fillMaxSize().background(Paper)) {
        // TopBar：左标题 右状态指示 84x28；无副标题无刷新按钮
        ScreenTopBar(
            title = stringResource(R.string.ov_title),
            large = true,
            trailing = {
                val isPlaintext = session.isPlaintext
                if (isPlaintext) {
                    StatusPill(stringResource(R.string.ov_pill_plaintext), PillKind.Warn, width = 84.dp, height = 28.dp)
                } else {
                    StatusPill(stringResource(R.string.ov_pill_connected), PillKind.Good, width = 84.dp, height = 28.dp)
                }
            }
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
        ) {
            Spacer(Modifier.height(12.dp))
            val baseUrlHost = profile?.baseUrl?.substringAfter("://")?.trimEnd('/').orEmpty()
            // A blank name falls back to the host, and the host is shown once when it equals the
            // name; otherwise "name · host". A null profile leaves the card title empty.
            val connectionTitle = profile?.let {
                val name = it.name.takeIf(String::isNotBlank) ?: baseUrlHost
                if (name != baseUrlHost) "$name · $baseUrlHost" else name
            }.orEmpty()
            AsterCard(
                onClick = { connectionDialogVisible = true }
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Dot(Teal, 11.dp)
                    Spacer(Modifier.width(12.dp))
                    Text(connectionTitle, color = Ink, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.weight(1f))
                    ChevronRight()
                }
            }
            if (session.readOnlyMode) {
                Spacer(Modifier.height(10.dp))
                Text(stringResource(R.string.ov_readonly_banner), color = Amber, fontSize = 11.sp)
            }
            // The banner holds the last refresh failure until the next successful refresh clears
            // it, so it can appear above an overview from an earlier successful load.
            errorState?.let { error ->
                Spacer(Modifier.height(10.dp))
                Box(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(DangerBg).padding(horizontal = 12.dp, vertical = 10.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(error.asText(), color = Danger, fontSize = 12.sp, lineHeight = 18.sp)
                }
            }
            Spacer(Modifier.height(14.dp))
            // Depends only on whether an overview exists, not on errorState, so "synced" still
            // shows after later refreshes fail.
            Text(
                text = if (overview == null) stringResource(R.string.ov_syncing) else stringResource(R.string.ov_synced),
                modifier = Modifier.fillMaxWidth(),
                color = Secondary,
                fontSize = 11.sp,
                textAlign = TextAlign.End
            )
            Spacer(Modifier.height(10.dp))

            if (overview == null) {
                if (showLoading) EmptyState(stringResource(R.string.ov_syncing))
            } else {
                PoolSummaryCard(overview)
                Spacer(Modifier.height(12.dp))
                GenericRoutePreviewCard(overview.genericRoute, onClick = onOpenGenericRoute)
                Spacer(Modifier.height(22.dp))
                SectionTitle(stringResource(R.string.ov_quick_actions))
                Spacer(Modifier.height(12.dp))
                AsterCard(onClick = onAddAccount) { QuickActionAdd() }
                // Called only in the non-null branch, so its remember slot exists only while an
                // overview is present.
                val attentionItems = rememberAttentionItems(overview)
                if (attentionItems.isNotEmpty()) {
                    Spacer(Modifier.height(22.dp))
                    SectionTitle(stringResource(R.string.ov_attention))
                    Spacer(Modifier.height(12.dp))
                    attentionItems.forEachIndexed { index, item ->
                        if (index > 0) Spacer(Modifier.height(12.dp))
                        // 只有带账号 uid 的条目可点击
                        AttentionCard(item, item.uid?.let { uid -> { onOpenAccount(uid) } })
                    }
                }
                Spacer(Modifier.height(22.dp))
                AsterCard(onClick = onOpenPortal) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column {
                            Text(stringResource(R.string.ov_portal), color = Ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(6.dp))
                            if (overview.portalEnabled) {
                                Text(stringResource(R.string.ov_portal_count, overview.portalUserCount), color = Secondary, fontSize = 11.sp)
                            } else {
                                Text(stringResource(R.string.ov_portal_disabled), color = Secondary, fontSize = 11.sp)
                            }
                        }
                        Spacer(Modifier.weight(1f))
                        Text(stringResource(R.string.ov_portal_view), color = Teal, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
                // Shown below the other cards, not instead of them, so an empty pool still shows a
                // summary reading 0 / 0.
                if (overview.total == 0) {
                    Spacer(Modifier.height(16.dp))
                    AsterCard {
                        EmptyState(stringResource(R.string.ov_empty), stringResource(R.string.ov_empty_hint))
                    }
                }
            }
            Spacer(Modifier.height(28.dp))
        }
    }

    // Confirm hides the dialog before launching disconnect; the launch uses
    // rememberCoroutineScope, so it is cancelled if this screen leaves composition first.
    if (connectionDialogVisible) {
        AlertDialog(
            onDismissRequest = { connectionDialogVisible = false },
            confirmButton = {
                TextButton(onClick = {
                    connectionDialogVisible = false
                    scope.launch { session.disconnect() }
                }) { Text(stringResource(R.string.ov_disconnect)) }
            },
            dismissButton = { TextButton(onClick = { connectionDialogVisible = false }) { Text(stringResource(R.string.ov_cancel)) } },
            title = { Text(stringResource(R.string.ov_connection_title)) },
            text = {
                Column {
                    Text(profile?.baseUrl.orEmpty(), color = Ink, fontSize = 13.sp)
                    if (session.isPlaintext) {
                        Spacer(Modifier.height(10.dp))
                        Text(
                            stringResource(R.string.ov_connection_plaintext_note),
                            color = Amber,
                            fontSize = 12.sp,
                            lineHeight = 18.sp
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                    Text(stringResource(R.string.ov_disconnect_message), color = Secondary, fontSize = 12.sp, lineHeight = 18.sp)
                }
            }
        )
    }
}

// 深色池子总容量卡
@Composable
private fun PoolSummaryCard(overview: OverviewResponse) {
    // Integer percent, truncated: healthy 7 of total 9 gives 700 / 9 = 77. A total of zero or
    // below gives 0, avoiding division by zero, and coerceIn keeps odd counts such as healthy
    // greater than total within 0 to 100.
    val ratio = if (overview.total > 0) (overview.healthy * 100 / overview.total).coerceIn(0, 100) else 0
    DeepCard {
        Column(modifier = Modifier.fillMaxWidth().padding(20.dp)) {
            Text(stringResource(R.string.ov_available), color = OnDeepLabel, fontSize = 13.sp)
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // 巨数 51sp 纯白
                Text(overview.healthy.toString(), color = Color.White, fontSize = 51.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(10.dp))
                Text("/  ${overview.total}", color = OnDeepLabel, fontSize = 16.sp)
                Spacer(Modifier.weight(1f))
                StatusPill(stringResource(R.string.ov_percent_available, ratio), PillKind.Dark, width = 90.dp, height = 29.dp)
            }
            Spacer(Modifier.height(18.dp))
            Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(OnDeepLine))
            Spacer(Modifier.height(14.dp))
            Text(stringResource(R.string.ov_distribution), color = OnDeepStrong, fontSize = 12.sp)
            Spacer(Modifier.height(14.dp))
            StatusArray(overview)
            Spacer(Modifier.height(14.dp))
            StatusLegend(overview)
        }
    }
}

@Composable
private fun GenericRoutePreviewCard(stats: GenericRouteStats?, onClick: () -> Unit) {
    // All three values are computed before the null check on stats, so these helpers are called
    // with null stats too.
    val total = genericRouteTotalHits(stats)
    val degraded = genericRouteDegrades(stats)
    val layers = genericRouteLayers(stats)
    AsterCard(onClick = onClick) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.ov_generic_route), color = Ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                Text(stringResource(R.string.ov_generic_route_view), color = Teal, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                ChevronRight(color = Teal)
            }
            Spacer(Modifier.height(6.dp))
            // Three cases: null stats means the server gives no route data, zero hits means an
            // empty state, and otherwise a summary of total hits and degrades.
            val summary = when {
                stats == null -> stringResource(R.string.ov_generic_route_unsupported)
                total == 0L -> stringResource(R.string.ov_generic_route_empty)
                else -> stringResource(R.string.ov_generic_route_summary, formatCount(total), formatCount(degraded))
            }
            Text(summary, color = Secondary, fontSize = 11.sp)
            // The distribution bar and per-layer columns are drawn only when there are hits,
            // matching the summary's third case.
            if (stats != null && total > 0L) {
                Spacer(Modifier.height(10.dp))
                RouteDistributionBar(layers = layers, height = 8.dp, trackColor = Soft)
                Spacer(Modifier.height(10.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    layers.forEach { layer: GenericRouteLayerStat ->
                        val active = layer.hits > 0L
                        // Each layer gets an equal share of the width regardless of its hit count;
                        // the proportional view is the bar above.
                        Column(modifier = Modifier.weight(1f)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Dot(if (active) routeLayerBarColor(layer.tier) else Line, 6.dp)
                                Spacer(Modifier.width(4.dp))
                                Text(routeLayerBadge(layer.tier), color = Secondary, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                            }
                            Spacer(Modifier.height(2.dp))
                            Text(formatCount(layer.hits), color = if (active) Ink else Secondary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            Text(stringResource(routeLayerShortNameRes(layer.tier)), color = Secondary, fontSize = 9.sp, maxLines = 1)
                        }
                    }
                }
            }
        }
    }
}

// 16 列逐格 14dp 圆角 3
@Composable
private fun StatusArray(response: OverviewResponse) {
    // One cell per account in a fixed order of healthy, cooling, paused, disabled, with negative
    // counts treated as zero. For example, healthy 20 and cooling 3 give 23 cells: row one holds
    // 16 healthy, row two holds 4 healthy and 3 cooling. The grid grows with the counts and has no
    // cap.
    val states = buildList {
        repeat(response.healthy.coerceAtLeast(0)) { add(AccountVisualStatus.Healthy) }
        repeat(response.cooling.coerceAtLeast(0)) { add(AccountVisualStatus.Cooling) }
        repeat(response.paused.coerceAtLeast(0)) { add(AccountVisualStatus.Paused) }
        repeat(response.disabled.coerceAtLeast(0)) { add(AccountVisualStatus.Disabled) }
    }
    Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
        // chunked leaves a shorter final row when the count is not a multiple of ARRAY_COLUMNS,
        // and the Row keeps it left-aligned.
        states.chunked(ARRAY_COLUMNS).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                row.forEach { status ->
                    Box(modifier = Modifier.size(14.dp).clip(RoundedCornerShape(3.dp)).background(status.arrayColor()))
                }
            }
        }
    }
}

// 深色卡下图例：白字 + 中实点（紧邻）
@Composable
private fun StatusLegend(response: OverviewResponse) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(20.dp)) {
        // The legend prints the raw response counts, while the grid clamps negatives to zero.
        LegendItem(AccountVisualStatus.Healthy, stringResource(R.string.ov_legend_healthy, response.healthy))
        LegendItem(AccountVisualStatus.Cooling, stringResource(R.string.ov_legend_cooling, response.cooling))
        LegendItem(AccountVisualStatus.Paused, stringResource(R.string.ov_legend_paused, response.paused))
        LegendItem(AccountVisualStatus.Disabled, stringResource(R.string.ov_legend_disabled, response.disabled))
    }
}

@Composable
private fun LegendItem(status: AccountVisualStatus, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Dot(status.arrayColor(), 7.dp)
        Spacer(Modifier.width(6.dp))
        Text(text, color = Color.White, fontSize = 11.sp)
    }
}

/**
 * One attention card. A null uid marks a pool-wide alert with no click target; a non-null uid is
 * the account opened on tap.
 */
private data class AttentionItem(
    val label: String,
    val kind: PillKind,
    val title: String,
    val detail: String,
    val uid: String?
)

/**
 * Paused and disabled accounts are never flagged. A null percent from creditPercent counts as not
 * low, and the threshold is inclusive: 15% is low and 16% is not.
 */
private fun isLowCredit(status: AccountStatus): Boolean =
    !status.disabled && !status.paused && creditPercent(status.credits, status.creditsTotal)?.let { it <= LOW_CREDIT_PERCENT } == true

@Composable
private fun rememberAttentionItems(response: OverviewResponse): List<AttentionItem> {
    // Labels are read on every composition because stringResource is composable and cannot run
    // inside a remember calculation.
    val inFlightLabel = stringResource(R.string.ov_attention_inflight)
    val coolingLabel = stringResource(R.string.ov_attention_cooling)
    val disabledLabel = stringResource(R.string.ov_attention_disabled)
    val creditLabel = stringResource(R.string.ov_attention_credit)
    // The filter runs again only when a response unequal to the previous one arrives, not on every
    // recomposition.
    val lowCreditAccounts = remember(response) { response.accounts.filter { isLowCredit(it) } }
    // Fixed order: in-flight saturation, cooling, disabled, then credit alerts. Each pool-wide
    // item appears at most once, so the list holds at most six entries.
    return buildList {
        if (response.inFlightFull > 0) {
            add(
                AttentionItem(
                    inFlightLabel,
                    PillKind.Warn,
                    inFlightLabel,
                    stringResource(R.string.ov_attention_inflight_detail),
                    null
                )
            )
        }
        if (response.cooling > 0) {
            add(
                AttentionItem(
                    coolingLabel,
                    PillKind.Warn,
                    coolingLabel,
                    stringResource(R.string.ov_attention_cooling_detail, response.cooling),
                    null
                )
            )
        }
        if (response.disabled > 0) {
            add(
                AttentionItem(
                    disabledLabel,
                    PillKind.Danger,
                    disabledLabel,
                    stringResource(R.string.ov_attention_disabled_detail, response.disabled),
                    null
                )
            )
        }
        // take keeps the first three low-credit accounts in response order, not the three lowest.
        // With accounts at 5%, 12%, 15% and 3%, the 3% account is left out. The percent is
        // computed again here for the detail text.
        lowCreditAccounts.take(MAX_CREDIT_ALERTS).forEach { status ->
            val percent = creditPercent(status.credits, status.creditsTotal) ?: return@forEach
            // Title falls back from a null or blank nickname to the uid.
            add(
                AttentionItem(
                    creditLabel,
                    PillKind.Warn,
                    status.nickname?.takeIf(String::isNotBlank) ?: status.uid,
                    stringResource(R.string.ov_attention_credit_detail, percent),
                    status.uid
                )
            )
        }
    }
}

@Composable
private fun AttentionCard(item: AttentionItem, onClick: (() -> Unit)?) {
    // The chevron is drawn only when a click handler is given, so pool-wide cards show no
    // navigation cue.
    AsterCard(onClick = onClick) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 15.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                StatusPill(item.label, item.kind, width = 76.dp, height = 25.dp)
                Spacer(Modifier.width(12.dp))
                Text(item.title, color = Ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                if (onClick != null) ChevronRight()
            }
            Spacer(Modifier.height(10.dp))
            Text(item.detail, color = Secondary, fontSize = 12.sp, lineHeight = 18.sp)
        }
    }
}

/**
 * Runs until its coroutine is cancelled, either during delay or while refreshOverview is
 * suspended. It never touches the overview itself; it only mirrors the outcome of each refresh,
 * clearing the error on Ok and storing it on Err.
 */
private suspend fun overviewErrorLoop(
    session: AppSession,
    error: MutableState<PanelError?>
) {
    while (true) {
        when (val result = session.refreshOverview()) {
            is PanelResult.Ok -> error.value = null
            is PanelResult.Err -> error.value = result.error
        }
        // The delay comes after the call, so each (re)start refreshes immediately instead of
        // waiting one interval.
        delay(REFRESH_INTERVAL_MS)
    }
}

/** A solid round dot of the given colour and diameter. */
@Composable
private fun Dot(color: Color, size: Dp) {
    Box(modifier = Modifier.size(size).clip(CircleShape).background(color))
}

/** The quick action that opens add-account: title, subtitle and a chevron. */
@Composable
private fun QuickActionAdd() {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A fixed 34 dp mint tile holding the plus sign, shown before the two text lines, which
        // take the remaining width through weight(1f).
        Box(modifier = Modifier.size(34.dp).clip(RoundedCornerShape(10.dp)).background(Mint), contentAlignment = Alignment.Center) {
            Text("+", color = TealOnMint, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(stringResource(R.string.ov_add_account), color = Ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(stringResource(R.string.ov_add_account_sub), color = Secondary, fontSize = 11.sp)
        }
        ChevronRight()
    }
}
