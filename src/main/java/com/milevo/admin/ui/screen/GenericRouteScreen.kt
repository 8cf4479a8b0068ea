/*
 * Renders the generic-route statistics from the session overview as a scrollable page: a dark hero
 * with the total hit count and degrade rate, a vertical timeline with one row per layer and its
 * share bar, and a degrade summary card. GenericRouteScreen owns the refresh flow. Its local
 * load() calls session.refreshOverview(), stores any error and toggles the pull-to-refresh flag,
 * and the list then reads session.overview to choose between a loading or error card, an
 * unsupported card, or the full set of cards. The private card composables take only a
 * GenericRouteStats value. The tier helpers at the end map a layer's tier number to its badge,
 * colour and string resources so every row and bar styles a tier the same way.
 */
package com.milevo.admin.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.milevo.admin.R
import com.milevo.admin.data.PanelError
import com.milevo.admin.data.PanelResult
import com.milevo.admin.data.dto.GenericRouteStats
import com.milevo.admin.ui.AppSession
import com.milevo.admin.ui.GenericRouteLayerStat
import com.milevo.admin.ui.asText
import com.milevo.admin.ui.formatCount
import com.milevo.admin.ui.genericRouteBarFraction
import com.milevo.admin.ui.genericRouteDegradePercentText
import com.milevo.admin.ui.genericRouteDegrades
import com.milevo.admin.ui.genericRouteLayers
import com.milevo.admin.ui.genericRoutePercentText
import com.milevo.admin.ui.genericRouteTotalHits
import com.milevo.admin.ui.components.AsterCard
import com.milevo.admin.ui.components.DeepCard
import com.milevo.admin.ui.components.PillKind
import com.milevo.admin.ui.components.ScreenTopBar
import com.milevo.admin.ui.components.StatusPill
import com.milevo.admin.ui.components.rememberDelayedLoading
import com.milevo.admin.ui.theme.amber
import com.milevo.admin.ui.theme.danger
import com.milevo.admin.ui.theme.dangerBg
import com.milevo.admin.ui.theme.deep
import com.milevo.admin.ui.theme.ink
import com.milevo.admin.ui.theme.line
import com.milevo.admin.ui.theme.mint
import com.milevo.admin.ui.theme.onDeepLabel
import com.milevo.admin.ui.theme.onDeepStrong
import com.milevo.admin.ui.theme.paper
import com.milevo.admin.ui.theme.routeLayerL1
import com.milevo.admin.ui.theme.routeLayerL2
import com.milevo.admin.ui.theme.routeLayerL3
import com.milevo.admin.ui.theme.routeLayerL4
import com.milevo.admin.ui.theme.secondary
import com.milevo.admin.ui.theme.soft
import com.milevo.admin.ui.theme.teal
import com.milevo.admin.ui.theme.tealOnMint

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Generic-route traffic layering: a deep-black total-hits hero, a vertical
// layer timeline with a per-row distribution bar, and a degrade summary.

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GenericRouteScreen(session: AppSession, onBack: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the error from the latest refresh only. A successful refresh sets it back to null, so
    // an old failure never lingers after a good response.
    val error = remember { mutableStateOf<PanelError?>(null) }
    // Drives the PullToRefreshBox spinner. Both the first automatic load and the user's pull
    // gesture set it through load().
    val refreshing = remember { mutableStateOf(false) }

    // Keyed on Unit, so it fires once when the screen enters composition and not on every
    // recomposition.
    LaunchedEffect(Unit) {
        loadGenericRoute(scope, session, refreshing, error)
    }

    // Three levels of absence are told apart: a null overview means nothing has loaded yet, a null
    // genericRoute inside a loaded overview means the section is absent, and a zero total means
    // the section exists but counted no traffic.
    val overview = session.overview
    val route = overview?.genericRoute
    // Computed once here only to decide whether the no-traffic card is inserted. Each card
    // recomputes its own totals from the stats it is given.
    val total = genericRouteTotalHits(route)
    // Receives true only while nothing has loaded and no error is held. Once a refresh fails, the
    // no-overview card gets false together with the error state instead.
    val detailLoading = rememberDelayedLoading(overview == null && error.value == null)

    Column(
        modifier = modifier.fillMaxSize().background(paper),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ScreenTopBar(stringResource(R.string.gr_title), onBack = onBack)

        // weight(1f) gives the refresh area all the column height left under the top bar. The
        // LazyColumn inside it can then fill a bounded size.
        PullToRefreshBox(
            isRefreshing = refreshing.value,
            onRefresh = { loadGenericRoute(scope, session, refreshing, error) },
            modifier = Modifier.fillMaxWidth().weight(1f),
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 32.dp),
            ) {
                // Exactly one branch adds items. If the overview has not arrived, the list holds a
                // single card whatever the route state is.
                when {
                    // Overview not loaded yet.
                    overview == null -> item {
                        ErrorOrSyncingItem(context, detailLoading, error, scope, session, refreshing)
                    }
                    else -> {
                        // A failed refresh after an earlier success keeps the last loaded cards
                        // visible and only adds this banner above them. For example, a network
                        // error on pull-to-refresh shows the banner plus the previous numbers.
                        if (error.value != null) {
                            item { RefreshErrorBannerItem(error) }
                        }
                        // A loaded overview without a genericRoute section gets only the
                        // unsupported card. None of the statistics cards are built from a missing
                        // value.
                        if (route == null) {
                            item { UnsupportedCard() }
                        } else {
                            item { RouteHeroItem(route) }
                            // The no-traffic notice is inserted between the hero and the timeline
                            // rather than replacing them. The zero-valued cards still render with
                            // empty bars.
                            if (total == 0L) {
                                item { NoTrafficCard() }
                            }
                            item { RouteProcessItem(route) }
                            item { DegradeItem(route) }
                            item { ScopeCard() }
                            // Extra space after the last card, on top of the 32dp bottom content
                            // padding.
                            item { Spacer(modifier = Modifier.height(8.dp)) }
                        }
                    }
                }
            }
        }
    }
}

// Each call launches its own coroutine in the composition scope, so it can be invoked from a
// LaunchedEffect, the pull gesture or a retry click without suspending the caller.
internal fun loadGenericRoute(
    scope: CoroutineScope,
    session: AppSession,
    refreshing: MutableState<Boolean>,
    error: MutableState<PanelError?>,
) {
    scope.launch {
        // Set before the suspending call so the spinner shows for the whole request, not only
        // after it returns.
        refreshing.value = true
        try {
            // Only the outcome is inspected here. The Ok branch just clears the error, and the
            // data that is drawn is read from session.overview below rather than from the
            // result.
            when (val result = session.refreshOverview()) {
                is PanelResult.Ok -> error.value = null
                is PanelResult.Err -> error.value = result.error
            }
        } finally {
            // Inside finally so the spinner is cleared even when the request throws or the
            // coroutine is cancelled by leaving the screen. Without it the indicator could
            // stay on.
            refreshing.value = false
        }
    }
}

// ── Total-hits hero (deep black) ───────────────────────────────────────────

@Composable
internal fun RouteHero(stats: GenericRouteStats) {
    // Both figures come from the same stats object, so the headline count and the degrade line
    // beside it always describe the same snapshot.
    val total = genericRouteTotalHits(stats)
    val degrades = genericRouteDegrades(stats)
    DeepCard {
        Column(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(R.string.gr_title),
                    color = onDeepStrong,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The weighted spacer pushes the status pill to the right edge, whatever the width
                // of the title.
                Spacer(modifier = Modifier.weight(1f))
                StatusPill(stringResource(R.string.gr_window), PillKind.Dark, Modifier, 78.dp, 24.dp)
            }
            Spacer(modifier = Modifier.height(14.dp))
            // Bottom alignment keeps the small unit label and the right-hand degrade column on the
            // base of the 38sp number rather than centred against it.
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Bottom,
            ) {
                Text(
                    text = formatCount(total),
                    color = Color.White,
                    fontSize = 38.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(modifier = Modifier.width(8.dp))
                // The 6dp bottom padding lifts the 12sp unit text so it sits near the baseline of
                // the large number instead of under it.
                Text(
                    text = stringResource(R.string.gr_hits_unit),
                    modifier = Modifier.padding(bottom = 6.dp),
                    color = onDeepLabel,
                    fontSize = 12.sp,
                )
                Spacer(modifier = Modifier.weight(1f))
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.End,
                ) {
                    Text(
                        text = stringResource(R.string.gr_degrades_value, formatCount(degrades)),
                        color = onDeepStrong,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(modifier = Modifier.height(2.dp))
                    // The rate string is produced by genericRouteDegradePercentText from the whole
                    // stats object, while the count above is formatted separately. The two are
                    // never derived from each other here.
                    Text(
                        text = stringResource(R.string.gr_degrade_rate, genericRouteDegradePercentText(stats)),
                        color = onDeepLabel,
                        fontSize = 11.sp,
                    )
                }
            }
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = stringResource(R.string.gr_hero_caption),
                color = onDeepLabel,
                fontSize = 11.sp,
                lineHeight = 17.sp,
            )
        }
    }
}

// ── Layer distribution (vertical timeline) ─────────────────────────────────

@Composable
internal fun RouteProcessCard(stats: GenericRouteStats) {
    // Rows are drawn in the order genericRouteLayers returns them. Each row gets the same total,
    // so all percentages and bar widths share one denominator.
    val layers = genericRouteLayers(stats)
    val total = genericRouteTotalHits(stats)
    AsterCard {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.gr_process_hint),
                color = secondary,
                fontSize = 11.sp,
                lineHeight = 16.sp,
            )
            Spacer(modifier = Modifier.height(16.dp))
            // The start row hides the rail segment above its node and the end row hides the one
            // below, so the line begins and ends at a node while the layer rows in between join
            // up.
            RouteStartRow()
            layers.forEach { stat ->
                RouteLayerRow(stat = stat, total = total)
            }
            // The end node takes the degrade count directly, and its hint string formats that
            // number.
            RouteEndRow(genericRouteDegrades(stats))
        }
    }
}

@Composable
private fun RouteStartRow() {
    // height(IntrinsicSize.Min) gives the Row a finite height taken from the text column. The
    // rail's fillMaxHeight then matches the row, which it could not do under the unbounded height
    // a lazy list item measures with.
    Row(
        modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Start node in teal with only the lower segment drawn.
        RouteRail(color = teal, showTop = false, showBottom = true)
        // The bottom padding sits inside the column, so the row and the rail extend through the
        // gap and the rail meets the next row's top segment without a break.
        Column(
            modifier = Modifier.weight(1f).padding(start = 10.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.gr_start_title),
                color = ink,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(modifier = Modifier.height(3.dp))
            Text(
                text = stringResource(R.string.gr_start_hint),
                color = secondary,
                fontSize = 11.sp,
                lineHeight = 16.sp,
            )
        }
    }
}

@Composable
private fun RouteLayerRow(stat: GenericRouteLayerStat, total: Long) {
    // A layer with zero hits is shown greyed: line-coloured node, soft badge, secondary text, and
    // no bar fill.
    val hit = stat.hits > 0L
    val barColor = routeLayerBarColor(stat.tier)
    Row(
        modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Middle rows draw both segments, so consecutive layer rows form one continuous spine.
        RouteRail(color = if (hit) barColor else line, showTop = true, showBottom = true)
        Column(
            modifier = Modifier.weight(1f).padding(start = 10.dp, bottom = 18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The clip comes before the background and the padding, so the mint or soft fill
                // is rounded and the badge text is inset inside it.
                Text(
                    text = routeLayerBadge(stat.tier),
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(if (hit) mint else soft)
                        .padding(horizontal = 7.dp, vertical = 3.dp),
                    color = if (hit) tealOnMint else secondary,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = stringResource(routeLayerNameRes(stat.tier)),
                    color = if (hit) ink else secondary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = stringResource(R.string.gr_layer_hits, formatCount(stat.hits)),
                    color = if (hit) ink else secondary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // Tiers outside 1 to 4 get no hint. Both the spacer and the text are skipped, so such
            // a row is 4dp plus one text block shorter.
            routeLayerHintRes(stat.tier)?.let { hint ->
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = stringResource(hint),
                    color = secondary,
                    fontSize = 11.sp,
                    lineHeight = 16.sp,
                )
            }
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The track takes all width left after the fixed 10dp gap and the 42dp percentage
                // label. Every row's track is therefore the same width, and bars compare across
                // rows.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(6.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(soft),
                ) {
                    if (hit) {
                        // The fill is drawn only for layers with hits. With 250 hits out of a
                        // total of 1000, it covers whatever fraction genericRouteBarFraction
                        // returns for those two values.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(genericRouteBarFraction(stat.hits, total))
                                .fillMaxHeight()
                                .clip(RoundedCornerShape(3.dp))
                                .background(barColor),
                        )
                    }
                }
                Spacer(modifier = Modifier.width(10.dp))
                // A fixed 42dp width with end alignment keeps the percentage column right-aligned
                // and prevents label length from changing the track width.
                Text(
                    text = genericRoutePercentText(stat.hits, total),
                    modifier = Modifier.width(42.dp),
                    color = if (hit) barColor else secondary,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End,
                )
            }
        }
    }
}

@Composable
private fun RouteEndRow(degrades: Long) {
    Row(
        modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // End node in the deep colour with only the upper segment, closing the spine.
        RouteRail(color = deep, showTop = true, showBottom = false)
        // No bottom padding here, unlike the other rows, because nothing follows the end node.
        Column(
            modifier = Modifier.weight(1f).padding(start = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.gr_end_title),
                color = ink,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(modifier = Modifier.height(3.dp))
            Text(
                text = stringResource(R.string.gr_end_hint, formatCount(degrades)),
                color = secondary,
                fontSize = 11.sp,
                lineHeight = 16.sp,
            )
        }
    }
}

// Rail for the per-layer timeline: a line segment above/below a centered node.
// The top/bottom segments of the first/last rows are simply not drawn, so the
// pipeline reads as one continuous spine end to end.
@Composable
private fun RouteRail(color: Color, showTop: Boolean, showBottom: Boolean) {
    Box(
        modifier = Modifier
            .width(26.dp)
            .fillMaxHeight()
            .drawBehind {
                // Node geometry in pixels: centred horizontally in the 26dp rail, node centre 9dp
                // from the top with a 5dp radius, so it spans 4dp to 14dp.
                val cx = size.width / 2f
                val nodeY = 9.dp.toPx()
                val nodeR = 5.dp.toPx()
                val stroke = 2.dp.toPx()
                // The top segment runs from the row's top edge to the node's upper edge at nodeY
                // minus nodeR, which is 4dp, so the line meets the circle without being drawn over
                // it.
                if (showTop) {
                    drawLine(line, Offset(cx, 0f), Offset(cx, nodeY - nodeR), stroke)
                }
                if (showBottom) {
                    // The bottom segment starts at the node's lower edge, 14dp, and runs to the
                    // full row height, including the text column's bottom padding.
                    drawLine(line, Offset(cx, nodeY + nodeR), Offset(cx, size.height), stroke)
                }
                // Drawn after the segments, so the node always paints on top of any line that
                // touches it.
                drawCircle(color, nodeR, Offset(cx, nodeY))
            },
    )
}

// ── Degrade summary ────────────────────────────────────────────────────────

@Composable
internal fun DegradeCard(stats: GenericRouteStats) {
    // Total and degrades are read from the same stats, so the bar ratio matches the pill's rate
    // source.
    val total = genericRouteTotalHits(stats)
    val degrades = genericRouteDegrades(stats)
    AsterCard {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = formatCount(degrades),
                    color = ink,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(modifier = Modifier.width(6.dp))
                Text(
                    text = stringResource(R.string.gr_times_unit),
                    color = secondary,
                    fontSize = 12.sp,
                )
                Spacer(modifier = Modifier.weight(1f))
                // The pill shows the same formatted rate as the hero, so both cards read the same
                // value.
                StatusPill(
                    stringResource(R.string.gr_degrade_rate, genericRouteDegradePercentText(stats)),
                    PillKind.Neutral,
                    Modifier,
                    92.dp,
                    24.dp,
                )
            }
            Spacer(modifier = Modifier.height(10.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(soft),
            ) {
                // With no degrades the amber fill is omitted and only the soft track remains.
                // genericRouteBarFraction is not called in that case.
                if (degrades > 0L) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(genericRouteBarFraction(degrades, total))
                            .fillMaxHeight()
                            .clip(RoundedCornerShape(3.dp))
                            .background(amber),
                    )
                }
            }
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = stringResource(R.string.gr_degrade_explain),
                color = secondary,
                fontSize = 11.sp,
                lineHeight = 17.sp,
            )
        }
    }
}

// ── Capability / empty states ──────────────────────────────────────────────

@Composable
private fun UnsupportedCard() {
    AsterCard {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.gr_unsupported_title),
                color = ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = stringResource(R.string.gr_unsupported_hint),
                color = secondary,
                fontSize = 11.sp,
                lineHeight = 17.sp,
            )
        }
    }
}

@Composable
private fun NoTrafficCard() {
    AsterCard {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.gr_empty_title),
                color = ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = stringResource(R.string.gr_empty_hint),
                color = secondary,
                fontSize = 11.sp,
                lineHeight = 17.sp,
            )
        }
    }
}

@Composable
private fun ScopeCard() {
    AsterCard {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.gr_section_scope),
                color = ink,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(modifier = Modifier.height(5.dp))
            Text(
                text = stringResource(R.string.gr_window),
                color = secondary,
                fontSize = 11.sp,
                lineHeight = 17.sp,
            )
        }
    }
}

@Composable
internal fun RefreshErrorBanner(error: PanelError) {
    // The context is needed because asText turns the PanelError into a string outside of
    // stringResource.
    val context = LocalContext.current
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(dangerBg)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        // The error's own text is formatted into the gr_failed template, so the banner shows which
        // failure happened and not only that one did.
        Text(
            text = stringResource(R.string.gr_failed, error.asText(context)),
            color = danger,
            fontSize = 12.sp,
        )
    }
}

// ── Tier identity ──────────────────────────────────────────────────────────

internal fun routeLayerBadge(tier: Int): String =
    if (tier == 0) "其他" else "L$tier"

/**
 * Tiers 1 to 4 have their own colours. Any other value, including 0, falls back to the secondary
 * text colour, so out-of-range tiers still render.
 */
internal fun routeLayerBarColor(tier: Int): Color =
    when (tier) {
        1 -> routeLayerL1
        2 -> routeLayerL2
        3 -> routeLayerL3
        4 -> routeLayerL4
        else -> secondary
    }

/**
 * Same tier mapping as the colour: tier 2 resolves to gr_layer_l2, while 0, 5 or a negative tier
 * all resolve to gr_layer_other.
 */
internal fun routeLayerNameRes(tier: Int): Int =
    when (tier) {
        1 -> R.string.gr_layer_l1
        2 -> R.string.gr_layer_l2
        3 -> R.string.gr_layer_l3
        4 -> R.string.gr_layer_l4
        else -> R.string.gr_layer_other
    }

/**
 * Short-name variant with the same tier ranges as routeLayerNameRes, so the two never disagree on
 * which tiers count as other.
 */
internal fun routeLayerShortNameRes(tier: Int): Int =
    when (tier) {
        1 -> R.string.gr_layer_l1_short
        2 -> R.string.gr_layer_l2_short
        3 -> R.string.gr_layer_l3_short
        4 -> R.string.gr_layer_l4_short
        else -> R.string.gr_layer_other_short
    }

// Per-layer hint text; tiers outside L1–L4 have none.
internal fun routeLayerHintRes(tier: Int): Int? =
    when (tier) {
        1 -> R.string.gr_layer_l1_hint
        2 -> R.string.gr_layer_l2_hint
        3 -> R.string.gr_layer_l3_hint
        4 -> R.string.gr_layer_l4_hint
        else -> null
    }

// Proportional segment bar over the layers with hits (a plain track when there
// is no traffic).
@Composable
internal fun RouteDistributionBar(layers: List<GenericRouteLayerStat>, height: Dp, trackColor: Color) {
    // Zero-hit layers are dropped before weighting. Compose rejects a weight that is not positive,
    // so a zero-hit segment would fail rather than draw empty.
    val shown = layers.filter { it.hits > 0L }
    // With no hits at all, for example an empty list or all zeros, a single full-width track in
    // trackColor is drawn.
    if (shown.isEmpty()) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(height)
                .clip(RoundedCornerShape(height / 2))
                .background(trackColor),
        )
        // The early return keeps the segmented Row from being built when there is nothing to
        // weight.
        return
    }
    Row(
        modifier = Modifier.fillMaxWidth().height(height),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each segment's width is proportional to its hits after the 3dp gaps are taken out.
        // Layers with 300 and 100 hits split the remaining width 3 to 1. The corner radius of half
        // the height gives each segment rounded ends.
        shown.forEach { stat ->
            Box(
                modifier = Modifier
                    .weight(stat.hits.toFloat())
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(height / 2))
                    .background(routeLayerBarColor(stat.tier)),
            )
        }
    }
}
