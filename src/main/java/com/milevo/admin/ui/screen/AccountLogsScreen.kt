/*
 * Shows one account's recent request logs in a pull-to-refresh list. loadAccountLogs runs in the
 * screen's coroutine scope and writes the entries, error, refresh time and refreshing flag into
 * remembered states. Each recomposition then derives the window summary, the filtered rows, the
 * longest visible duration and the day groups from those entries. While there are no entries, the
 * list shows an error with retry, a delayed syncing placeholder or an empty message. Otherwise it
 * shows the summary card, filter chips, day headers and expandable rows. The filter and the single
 * expanded request id exist only in this screen, and switching the filter resets both.
 */
package com.milevo.admin.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milevo.admin.R
import com.milevo.admin.data.PanelError
import com.milevo.admin.data.PanelResult
import com.milevo.admin.data.dto.RequestLogEntry
import com.milevo.admin.ui.AppSession
import com.milevo.admin.ui.LogBucket
import com.milevo.admin.ui.LogFilter
import com.milevo.admin.ui.LogsWindow
import com.milevo.admin.ui.asText
import com.milevo.admin.ui.bucketLogs
import com.milevo.admin.ui.clockSecondsText
import com.milevo.admin.ui.components.AsterCard
import com.milevo.admin.ui.components.DeepCard
import com.milevo.admin.ui.components.EmptyState
import com.milevo.admin.ui.components.HDivider
import com.milevo.admin.ui.components.InfoRow
import com.milevo.admin.ui.components.OutlineButton
import com.milevo.admin.ui.components.PillKind
import com.milevo.admin.ui.components.ScreenTopBar
import com.milevo.admin.ui.components.StatusPill
import com.milevo.admin.ui.components.rememberDelayedLoading
import com.milevo.admin.ui.formatCount
import com.milevo.admin.ui.formatDuration
import com.milevo.admin.ui.groupLogsByDay
import com.milevo.admin.ui.isInterruptedLog
import com.milevo.admin.ui.logDateText
import com.milevo.admin.ui.logDayLabelRes
import com.milevo.admin.ui.logFilterCounts
import com.milevo.admin.ui.logOutcomeRes
import com.milevo.admin.ui.logPrimaryTitle
import com.milevo.admin.ui.logTimeText
import com.milevo.admin.ui.logTodayKey
import com.milevo.admin.ui.logTokenTotal
import com.milevo.admin.ui.matchesLogFilter
import com.milevo.admin.ui.rhythmIsEmpty
import com.milevo.admin.ui.summarizeLogs
import com.milevo.admin.ui.theme.amber
import com.milevo.admin.ui.theme.arrayCooling
import com.milevo.admin.ui.theme.arrayDisabled
import com.milevo.admin.ui.theme.danger
import com.milevo.admin.ui.theme.dangerBg
import com.milevo.admin.ui.theme.ink
import com.milevo.admin.ui.theme.line
import com.milevo.admin.ui.theme.onDeepLabel
import com.milevo.admin.ui.theme.onDeepMuted
import com.milevo.admin.ui.theme.onDeepProgress
import com.milevo.admin.ui.theme.onDeepTrack
import com.milevo.admin.ui.theme.paper
import com.milevo.admin.ui.theme.secondary
import com.milevo.admin.ui.theme.soft
import com.milevo.admin.ui.theme.teal
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 单次拉取的日志条数上限，与列表末尾提示里的 1000 一致。 */
private const val LOG_LIMIT = 1000

/**
 * 单账号请求日志：统计窗口卡与节律图、结果筛选、按日分组的日志行（点开看详情）；下拉重新加载，失败可重试。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountLogsScreen(
    session: AppSession,
    uid: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The context is handed to asText whenever an error is turned into display text.
    val context = LocalContext.current
    // Loads launch in this composition-bound scope, so leaving the screen cancels a load in
    // flight, but a restart of the LaunchedEffect below does not.
    val scope = rememberCoroutineScope()
    // True while any load runs, including the first load and retries, and read as the pull
    // indicator's isRefreshing.
    val refreshingState = remember { mutableStateOf(false) }
    val entriesState = remember { mutableStateOf(emptyList<RequestLogEntry>()) }
    val errorState = remember { mutableStateOf<PanelError?>(null) }
    // Stays null until the first successful load; together with errorState it tells the list
    // whether the first load is still pending.
    val refreshedAtState = remember { mutableStateOf<String?>(null) }
    // Starts on LogFilter.All, so every entry is visible at first.
    val filterState = remember { mutableStateOf(LogFilter.All) }
    // Holds the requestId of the open row, or null when no row is open.
    val expandedId = remember { mutableStateOf<String?>(null) }
    /*
     * Packages the account-log load for one uid as a no-argument callback object, so it can be passed
     * wherever a plain refresh or click lambda is expected: the first load and pull to refresh.
     */
    val load = {
        // Forwards every captured holder unchanged, so whatever loadAccountLogs writes lands in
        // the same states the screen reads.
        loadAccountLogs(scope, session, uid, refreshingState, entriesState, errorState, refreshedAtState)
    }

    // Runs on first composition and again whenever uid changes; load only launches a coroutine, so
    // the effect itself finishes at once.
    LaunchedEffect(uid) { load() }

    // The account may be missing from the overview (for example just removed); the uid then
    // stands in for its name.
    val account = session.account(uid)
    // A blank nickname also falls back to the uid.
    val accountLabel = account?.nickname?.takeIf { it.isNotBlank() } ?: uid
    val list = entriesState.value
    // The summary is built from the full list, so the card's numbers do not change with the
    // filter.
    val window = summarizeLogs(list)
    val visible = list.filter { matchesLogFilter(it, filterState.value) }
    // The longest visible duration scales every duration bar; for example, visible durations of
    // 200 and 800 ms give bars at 25% and 100%. With no visible rows it is 0.
    val maxDuration = visible.maxOfOrNull { it.durationMs } ?: 0L
    val todayKey = logTodayKey()
    val yesterdayKey = logTodayKey(dayOffset = -1)
    // The placeholder is asked for only until the first load ends, and appears after a short delay.
    val showLoading = rememberDelayedLoading(refreshedAtState.value == null && errorState.value == null)

    Column(modifier = modifier.fillMaxSize().background(paper)) {
        ScreenTopBar(title = stringResource(R.string.det_logs_title), onBack = onBack)
        // onRefresh reuses load, and isRefreshing reads the same flag that the first load and
        // retries set, so the indicator also shows for those.
        PullToRefreshBox(
            isRefreshing = refreshingState.value,
            onRefresh = load,
            modifier = Modifier.fillMaxWidth().weight(1f),
        ) {
            // The 32dp bottom content padding leaves room below the tail note.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 32.dp),
            ) {
                // Without entries only one item is shown. The error case is checked before the
                // pending case, so a failed first load shows retry instead of the placeholder.
                if (list.isEmpty()) {
                    when {
                        /*
                         * Renders a lazy-list item for a failed log load: an empty-state block whose title embeds the
                         * current error text, plus a retry button that reruns the same load. The retry call gets the same
                         * scope, session, uid and state holders this item was built with. A retry therefore updates the
                         * very states this item reads from.
                         */
                        errorState.value != null -> item {
                            // Precondition: errorState must hold a non-null error whenever this item is composed. The
                            // error is turned into text with the given context and formatted into the failure string.
                            EmptyState(
                                title = stringResource(R.string.det_logs_failed, errorState.value!!.asText(context)),
                                hint = stringResource(R.string.det_logs_empty_hint)
                            ) {
                                OutlineButton(
                                    text = stringResource(R.string.ov_retry),
                                    onClick = {
                                        loadAccountLogs(
                                            scope,
                                            session,
                                            uid,
                                            refreshingState,
                                            entriesState,
                                            errorState,
                                            refreshedAtState
                                        )
                                    },
                                    modifier = Modifier.width(160.dp)
                                )
                            }
                        }
                        /*
                         * Lazy-list item that shows a syncing placeholder while logs load.
                         */
                        refreshedAtState.value == null -> item {
                            // When showLoading is false the item composes nothing, so it takes no visible space.
                            if (showLoading) EmptyState(stringResource(R.string.ov_syncing))
                        }
                        else -> item {
                            // Reached once a load has succeeded with zero entries.
                            EmptyState(stringResource(R.string.det_logs_empty), stringResource(R.string.det_logs_empty_hint))
                        }
                    }
                } else {
                    // A failed reload keeps the entries already shown and adds this banner above them.
                    if (errorState.value != null) item {
                        // Clipping comes before background so the tinted fill follows the 10dp rounded corners.
                        // Padding comes after, so the text sits inset inside the tinted area.
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .background(dangerBg)
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            contentAlignment = Alignment.TopStart
                        ) {
                            // Requires errorState to be non-null whenever this item is composed.
                            Text(
                                stringResource(R.string.det_logs_failed, errorState.value!!.asText(context)),
                                color = danger,
                                fontSize = 12.sp
                            )
                        }
                        // Adds a fixed gap below the banner, so the item that follows starts 10dp lower.
                        Spacer(Modifier.height(10.dp))
                    }
                    /*
                     * Lazy-list item that feeds one account's log list into LogsWindowCard. It groups the entries
                     * through bucketLogs on each composition and shows the latest refresh time from shared state.
                     */
                    item {
                        // A blank or missing channel both become null, leaving the card one "no channel" case.
                        // refreshedAt is read from state, so a new refresh time recomposes the card.
                        LogsWindowCard(
                            window = window,
                            accountLabel = accountLabel,
                            uid = uid,
                            accountChannel = account?.channel?.takeIf { it.isNotBlank() },
                            refreshedAt = refreshedAtState.value,
                            buckets = bucketLogs(list)
                        )
                    }
                    /*
                     * Lazy-list item that shows the filter row with per-filter counts from the current list and writes
                     * the chosen filter back to shared state.
                     */
                    item {
                        // Changing the filter also clears the expanded entry id, so no row stays expanded across a
                        // filter switch.
                        LogFilterRow(
                            counts = logFilterCounts(list),
                            current = filterState.value,
                            onChange = {
                                filterState.value = it
                                expandedId.value = null
                            }
                        )
                    }
                    // Shown when entries exist but none match the filter; the summary card and the
                    // chips above stay in place.
                    if (visible.isEmpty()) item {
                        EmptyState(stringResource(R.string.det_logs_filter_empty), stringResource(R.string.det_logs_filter_empty_hint))
                    }
                    // Each day contributes one header item, followed by one item per entry.
                    groupLogsByDay(visible).forEach { day ->
                        item {
                            // The label compares day.key with the today and yesterday keys passed in; the count is
                            // day.entries.size.
                            DayHeader(day.key, day.entries.size, logDayLabelRes(day.key, todayKey, yesterdayKey))
                        }
                        // Every row shares the same maxDuration, so bars compare durations across
                        // all visible days, not only within one day.
                        items(day.entries) { entry ->
                            // Rows match by requestId, so entries sharing an id expand together.
                            val expanded = expandedId.value == entry.requestId
                            LogRow(entry, expanded, maxDuration) {
                                // Tapping the open row closes it; tapping another replaces the id, so one id is open
                                // at most.
                                expandedId.value = if (expandedId.value == entry.requestId) null else entry.requestId
                            }
                            // The spacer sits inside each row's item, so the 9dp gap also follows
                            // a day's last row, before the next header's 12dp top padding.
                            Spacer(Modifier.height(9.dp))
                        }
                    }
                    item {
                        // The 1000 cap is a literal here, not read from window, so any cap applied to the list
                        // must be changed alongside it.
                        val note = stringResource(R.string.det_logs_tail, window.total, 1000)
                        Text(text = note, modifier = Modifier.padding(top = 6.dp), color = secondary, fontSize = 10.5.sp, lineHeight = 16.sp)
                    }
                }
            }
        }
    }
}

/**
 * 拉取该账号最近 [LOG_LIMIT] 条请求日志。成功时替换列表、清掉错误并记下刷新时刻；
 * 失败时只记错误，已显示的日志保留。
 */
private fun loadAccountLogs(
    scope: CoroutineScope,
    session: AppSession,
    uid: String,
    refreshingState: MutableState<Boolean>,
    entriesState: MutableState<List<RequestLogEntry>>,
    errorState: MutableState<PanelError?>,
    refreshedAtState: MutableState<String?>,
) {
    // The whole load runs in one launched coroutine, so this function returns at once and all
    // results arrive through the state holders.
    scope.launch {
        // Set before the request, so the pull indicator covers the whole wait.
        refreshingState.value = true
        // At most LOG_LIMIT entries are requested for this uid.
        when (val result = session.requestLogs(account = uid, limit = LOG_LIMIT)) {
            is PanelResult.Ok -> {
                // A success replaces the entries outright, even with an empty list, so entries
                // missing from the new result disappear.
                entriesState.value = result.value.entries
                errorState.value = null
                // The refresh time is set only on success, so a later failure keeps the last good
                // time on the card.
                refreshedAtState.value = logTimeText()
            }
            is PanelResult.Err -> errorState.value = result.error
        }
        // Cleared after either result, so the indicator stops whether the request succeeded or
        // failed.
        refreshingState.value = false
    }
}

/** 统计窗口卡：账号、成功率、平均耗时 / 失败 / 消耗额度，以及三小时节律图。 */
@Composable
private fun LogsWindowCard(
    window: LogsWindow,
    accountLabel: String,
    uid: String,
    accountChannel: String?,
    refreshedAt: String?,
    buckets: List<LogBucket>,
) {
    // No onClick is passed, so the summary card takes no taps.
    DeepCard {
        Column(modifier = Modifier.fillMaxWidth().padding(18.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The name takes the remaining row width and ends in an ellipsis, leaving room for
                // the channel label.
                Text(
                    accountLabel,
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The label is drawn only for a non-null channel; Kotlin's uppercase() does not
                // depend on the device locale.
                accountChannel?.let {
                    Text(it.uppercase(), color = onDeepLabel, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.height(4.dp))
            Text(uid, color = onDeepMuted, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
            Spacer(Modifier.height(14.dp))
            Row(verticalAlignment = Alignment.Bottom) {
                // %.0f with Locale.ROOT rounds to a whole number written in ASCII digits; for
                // example, 97.6 shows as 98.
                Text(
                    String.format(Locale.ROOT, "%.0f", window.successRatePercent),
                    color = Color.White,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(stringResource(R.string.det_logs_rate_unit), color = onDeepLabel, fontSize = 14.sp)
                Spacer(Modifier.weight(1f))
                // Shows the raw counts next to the rounded rate, for example 49 / 50 next to 98.
                Text("${window.succeeded} / ${window.total}", color = onDeepLabel, fontSize = 12.sp)
            }
            Spacer(Modifier.height(14.dp))
            Row {
                WindowMetric(
                    stringResource(R.string.det_logs_metric_avg),
                    durationText(window.avgSucceededDurationMs),
                    Modifier.weight(1f),
                )
                WindowMetric(stringResource(R.string.det_logs_metric_failed), window.failed.toString(), Modifier.weight(1f))
                // Without credit data the metric shows a dash instead of 0. With credit data,
                // creditText trims trailing zeros, so 12.50 shows as 12.5 and 3.00 as 3.
                WindowMetric(
                    stringResource(R.string.det_logs_metric_credit),
                    if (window.hasCredit) creditText(window.creditSum) else "—",
                    Modifier.weight(1f),
                )
            }
            Spacer(Modifier.height(16.dp))
            // rhythmIsEmpty picks between a text line and the bars, so RhythmBars is only called
            // when it returns false.
            if (rhythmIsEmpty(buckets)) {
                Text(stringResource(R.string.det_logs_rhythm_empty), color = onDeepLabel, fontSize = 12.sp)
            } else {
                RhythmBars(buckets)
            }
            Spacer(Modifier.height(8.dp))
            Text(stringResource(R.string.det_logs_rhythm_note), color = onDeepMuted, fontSize = 10.5.sp)
            Text(stringResource(R.string.det_logs_rhythm_legend), color = onDeepMuted, fontSize = 10.5.sp)
            Spacer(Modifier.height(10.dp))
            // The updated line appears only after a load has succeeded.
            refreshedAt?.let {
                Text(stringResource(R.string.det_logs_updated, it), color = onDeepLabel, fontSize = 11.sp)
            }
            Text(stringResource(R.string.det_logs_window_note), color = onDeepMuted, fontSize = 10.5.sp)
        }
    }
    // This spacer sits outside DeepCard, so it adds a 14dp gap below the card within the same list
    // item.
    Spacer(Modifier.height(14.dp))
}

/**
 * One labelled value in the card's metric row; each caller passes weight(1f), so the three metrics
 * split the width evenly.
 */
@Composable
private fun WindowMetric(label: String, value: String, modifier: Modifier) {
    Column(modifier = modifier) {
        Text(label, color = onDeepLabel, fontSize = 11.sp)
        Spacer(Modifier.height(4.dp))
        Text(value, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

/** 节律图：每根柱高按该柱请求数相对最高柱；有失败为红、有中断为琥珀，空柱只留底轨。 */
@Composable
private fun RhythmBars(buckets: List<LogBucket>) {
    // maxOf needs at least one bucket. coerceAtLeast(1) keeps the divisor from being 0 when every
    // bucket has a count of 0.
    val peak = buckets.maxOf { it.count }.coerceAtLeast(1)
    Row(
        modifier = Modifier.fillMaxWidth().height(36.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        buckets.forEach { bucket ->
            val color = when {
                bucket.failed > 0 -> arrayDisabled
                bucket.interrupted > 0 -> arrayCooling
                bucket.count > 0 -> onDeepProgress
                else -> onDeepTrack
            }
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxHeight((bucket.count.toFloat() / peak).coerceAtLeast(0.08f))
                    .clip(RoundedCornerShape(1.5.dp))
                    .background(color),
            )
        }
    }
}

/** 结果筛选 chip：全部 / 成功 / 失败 / 中断，各带条数。 */
@Composable
private fun LogFilterRow(counts: Map<LogFilter, Int>, current: LogFilter, onChange: (LogFilter) -> Unit) {
    // The chip row scrolls sideways when the labels do not fit the width.
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Chips appear in the declaration order of LogFilter.entries.
        LogFilter.entries.forEach { filter ->
            val label = when (filter) {
                LogFilter.All -> stringResource(R.string.log_filter_all)
                LogFilter.Succeeded -> stringResource(R.string.log_pill_ok)
                LogFilter.Failed -> stringResource(R.string.log_pill_fail)
                LogFilter.Interrupted -> stringResource(R.string.log_pill_interrupted)
            }
            val selected = filter == current
            // A filter missing from counts shows 0. clickable comes before padding, so the whole
            // chip, padding included, takes taps and its ripple is clipped to the 16dp corners.
            Text(
                "$label ${counts[filter] ?: 0}",
                modifier = Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (selected) ink else Color.White)
                    .border(1.dp, if (selected) ink else line, RoundedCornerShape(16.dp))
                    .clickable { onChange(filter) }
                    .padding(horizontal = 14.dp, vertical = 7.dp),
                color = if (selected) Color.White else ink,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
    // The 6dp gap belongs to the same list item as the chips.
    Spacer(Modifier.height(6.dp))
}

/** 日期分组标题：今天 / 昨天标签 + 日期（时间损坏的归「更早」）与条数。 */
@Composable
private fun DayHeader(key: String, count: Int, labelRes: Int?) {
    // An empty key has no date to format, so it gets the no-day text; every other key goes to
    // logDateText.
    val date = if (key.isEmpty()) stringResource(R.string.det_logs_no_day) else logDateText(key)
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With a label resource the text reads label · date; a null labelRes shows the date alone.
        Text(
            labelRes?.let { "${stringResource(it)} · $date" } ?: date,
            color = secondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.weight(1f))
        Text(count.toString(), color = secondary, fontSize = 12.sp)
    }
}

/** 一条请求日志：时间、结果、模型与耗时条；展开后列出请求 ID、状态码、耗时、用量、计费与错误。 */
@Composable
private fun LogRow(entry: RequestLogEntry, expanded: Boolean, maxDuration: Long, onClick: () -> Unit) {
    val interrupted = isInterruptedLog(entry)
    // ok is checked first, so an ok entry is always teal even if isInterruptedLog also holds; only
    // failed entries can be amber or danger.
    val tone = when {
        entry.ok -> teal
        interrupted -> amber
        else -> danger
    }
    AsterCard(onClick = onClick) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    entry.time.clockSecondsText() ?: "—",
                    color = secondary,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                )
                Spacer(Modifier.width(8.dp))
                Text(entry.status.toString(), color = secondary, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                Spacer(Modifier.weight(1f))
                // A known outcome resource wins; otherwise the pill falls back to the ok or fail
                // text, chosen by entry.ok.
                val outcome = logOutcomeRes(entry.outcome)?.let { stringResource(it) }
                    ?: stringResource(if (entry.ok) R.string.log_pill_ok else R.string.log_pill_fail)
                StatusPill(
                    outcome,
                    when {
                        entry.ok -> PillKind.Good
                        interrupted -> PillKind.Warn
                        else -> PillKind.Danger
                    },
                )
            }
            Spacer(Modifier.height(8.dp))
            Text(
                logPrimaryTitle(entry) ?: "—",
                color = ink,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The bar is the entry's share of the longest duration among the rows shown.
                Box(
                    Modifier
                        .weight(1f)
                        .height(5.dp)
                        .clip(RoundedCornerShape(2.5.dp))
                        .background(soft),
                ) {
                    // With maxDuration 0 the fraction is 0 and nothing is divided. coerceIn holds
                    // negative or oversized ratios to the 0 to 1 range.
                    val fraction = if (maxDuration > 0) entry.durationMs.toFloat() / maxDuration else 0f
                    Box(
                        Modifier
                            .fillMaxWidth(fraction.coerceIn(0f, 1f))
                            .height(5.dp)
                            .clip(RoundedCornerShape(2.5.dp))
                            .background(tone),
                    )
                }
                Spacer(Modifier.width(10.dp))
                Text(durationText(entry.durationMs), color = ink, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(10.dp))
                // The expand or collapse hint follows the expanded flag passed in.
                Text(
                    stringResource(if (expanded) R.string.det_log_collapse else R.string.det_log_expand),
                    color = teal,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // Details are composed only while the row is expanded, so collapsed rows hold no
            // detail content.
            if (expanded) {
                Spacer(Modifier.height(12.dp))
                HDivider()
                Spacer(Modifier.height(10.dp))
                LogDetail(entry)
            }
        }
    }
}

@Composable
private fun LogDetail(entry: RequestLogEntry) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        InfoRow(stringResource(R.string.det_log_detail_rid), entry.requestId.ifBlank { "—" }, fontWeight = FontWeight.Normal)
        // The upstream status is shown when present, otherwise the entry's own status.
        InfoRow(stringResource(R.string.det_log_detail_status), (entry.upstreamStatus ?: entry.status).toString())
        InfoRow(stringResource(R.string.det_log_detail_duration), durationText(entry.durationMs))
        // Optional rows such as time to first byte and attempts are left out entirely when their
        // value is null.
        entry.ttfbMs?.let {
            InfoRow(stringResource(R.string.det_log_detail_ttfb), stringResource(R.string.det_log_ttfb_value, it.toString()))
        }
        entry.attempts?.let {
            InfoRow(stringResource(R.string.det_log_detail_attempts), stringResource(R.string.det_log_attempts_value, it.toString()))
        }
        // A null token total omits the whole tokens row. If prompt or completion tokens are known,
        // both are shown and a missing side counts as 0. Otherwise only the total is shown.
        logTokenTotal(entry)?.let { total ->
            val tokens = if (entry.promptTokens != null || entry.completionTokens != null) {
                stringResource(
                    R.string.det_log_tk_count,
                    formatCount(entry.promptTokens ?: 0L),
                    formatCount(entry.completionTokens ?: 0L),
                )
            } else {
                stringResource(R.string.det_log_tk_value, formatCount(total))
            }
            InfoRow(stringResource(R.string.det_log_detail_tokens), tokens)
        }
        entry.cacheHitTokens?.let {
            InfoRow(stringResource(R.string.det_log_detail_cache), formatCount(it))
        }
        // creditKnown is checked first, so an unknown credit never reaches the value branch. A
        // known null or 0.0 reads as no billing; anything else goes through creditText, so 0.50
        // shows as 0.5.
        InfoRow(
            stringResource(R.string.det_log_detail_billing),
            when {
                !entry.creditKnown -> stringResource(R.string.det_log_credit_unknown)
                entry.credit == null || entry.credit == 0.0 -> stringResource(R.string.det_log_no_billing)
                else -> stringResource(R.string.det_log_credit_value, creditText(entry.credit))
            },
        )
        // A blank client IP or user agent is hidden, just like a null one.
        entry.clientIp?.takeIf { it.isNotBlank() }?.let {
            InfoRow(stringResource(R.string.det_log_detail_client), it, fontWeight = FontWeight.Normal)
        }
        entry.userAgent?.takeIf { it.isNotBlank() }?.let {
            InfoRow(stringResource(R.string.det_log_detail_ua), it, fontWeight = FontWeight.Normal)
        }
        // The error block appears only on failed entries; a null or blank message falls back to
        // the no-error text.
        if (!entry.ok) {
            Text(stringResource(R.string.det_log_error_head), color = secondary, fontSize = 13.sp)
            Text(
                entry.error?.takeIf { it.isNotBlank() } ?: stringResource(R.string.det_log_no_error),
                color = danger,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )
        }
    }
}

/** 耗时 + 单位：不足 1 秒按毫秒，否则按秒（一位小数），见 [formatDuration]。 */
@Composable
private fun durationText(ms: Long): String =
    formatDuration(ms) + " " + stringResource(if (ms >= 1000L) R.string.det_seconds else R.string.det_ms)

/** 额度：最多两位小数，去掉末尾的 0。 */
private fun creditText(value: Double): String =
    String.format(Locale.ROOT, "%.2f", value).trimEnd('0').trimEnd('.')
