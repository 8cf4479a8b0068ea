/*
 * Renders the admin list of portal users: a stats card, a local search box, error, loading and
 * empty states, user rows, and a create button that floats over the bottom. PeopleScreen fetches
 * through loadUsers inside a LaunchedEffect keyed on the lifecycle owner and a reload counter,
 * handing the users, error and loading state holders to loadPeople. On every recomposition it
 * derives the stats, the filtered rows and the HTTP 501 "not connected" flag from those states
 * using the top-level pure helpers. The floating bottom block reports its measured height back, so
 * the list can pad its end and no row stays hidden behind it.
 */
package com.milevo.admin.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

import com.milevo.admin.R
import com.milevo.admin.data.PanelError
import com.milevo.admin.data.PanelResult
import com.milevo.admin.data.dto.PortalUserView
import com.milevo.admin.ui.asText
import com.milevo.admin.ui.formatCount
import com.milevo.admin.ui.components.AsterCard
import com.milevo.admin.ui.components.ChevronRight
import com.milevo.admin.ui.components.DeepCard
import com.milevo.admin.ui.components.EmptyState
import com.milevo.admin.ui.components.PrimaryButton
import com.milevo.admin.ui.components.ScreenTopBar
import com.milevo.admin.ui.components.rememberDelayedLoading
import com.milevo.admin.ui.theme.Danger
import com.milevo.admin.ui.theme.DangerBg
import com.milevo.admin.ui.theme.Ink
import com.milevo.admin.ui.theme.Mint
import com.milevo.admin.ui.theme.OnDeepLabel
import com.milevo.admin.ui.theme.Paper
import com.milevo.admin.ui.theme.Secondary
import com.milevo.admin.ui.theme.Soft
import com.milevo.admin.ui.theme.Teal

import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor

/* 人员（门户用户）列表 + 创建门户用户入口。搜索过滤仅本地筛选已加载数据，不调接口。*/

/** 门户用户后端未接入时返回的 HTTP 状态码。*/
private const val HTTP_NOT_IMPLEMENTED = 501

/** 预算展示：remaining < 0 视为不限额，否则格式化余额与总额。*/
internal fun budgetDisplay(remaining: Double, budget: Double): PersonBudgetDisplay =
    if (remaining < 0.0) {
        // A negative remaining value means no limit, and budget is then ignored: remaining -1.0
        // with budget 100.0 gives Unlimited. Zero remaining is not negative, so it takes the
        // Remaining branch.
        PersonBudgetDisplay.Unlimited
    } else {
        // Both numbers go through formatCredit, so they share the same rounding and trimming
        // rules.
        PersonBudgetDisplay.Remaining(formatCredit(remaining), formatCredit(budget))
    }

/** 金额格式化：四舍五入到两位小数；整数走 formatCount，否则千分位并去掉末尾的 0 与小数点。*/
fun formatCredit(value: Double): String {
    // NaN and infinities are returned as Double.toString text before any rounding, because
    // Math.round would otherwise turn NaN into 0 and clamp infinity to a Long bound.
    if (value.isInfinite() || value.isNaN()) {
        return value.toString()
    }
    // Rounds to cents with Math.round, which rounds halves toward positive infinity: 2.5678
    // becomes 256.78, then 257, then 2.57, and -0.125 becomes -12.5, then -12, then -0.12.
    val rounded = Math.round(value * 100.0) / 100.0
    // Whole values are handed to formatCount as a Long, so 1500.0 becomes 1500L. The 1e15 bound
    // stays below the range where doubles stop holding every integer exactly, so toLong loses
    // nothing. Larger whole values fall through to the format call.
    if (rounded == floor(rounded) && abs(rounded) < 1E15) {
        return formatCount(rounded.toLong())
    }
    // Locale.ROOT fixes comma grouping and a dot decimal: 1234.5 gives "1,234.50", then "1,234.5".
    // For a whole value of 1e15 or more, "…000.00" loses its zeros up to the dot, then the dot.
    // trimEnd('.') removes only dots, so the integer zeros stay.
    return String.format(Locale.ROOT, "%,.2f", rounded).trimEnd('0').trimEnd('.')
}

/** 搜索过滤：query 为空（trim 后）→ 原样；否则姓名或 keyPrefix 子串匹配（大小写不敏感）。*/
fun filterPeople(users: List<PortalUserView>, query: String): List<PortalUserView> {
    // The query is trimmed first, so a blank query returns the same list instance unchanged. Inner
    // spaces are kept and must match literally.
    val q = query.trim()
    return if (q.isEmpty()) {
        users
    } else {
        // Matching is case-insensitive on either field: "ab" keeps a user named "Abel" or one
        // whose keyPrefix is "xAB12". The order of the input list is preserved.
        users.filter { it.name.contains(q, true) || it.keyPrefix.contains(q, true) }
    }
}

/** 汇总统计：开户总数 + 已停用数。*/
fun peopleStats(users: List<PortalUserView>): PeopleStats =
    PeopleStats(opened = users.size, disabled = users.count { it.disabled })

/** 门户用户后端返回 HTTP 501 时视为功能未接入。*/
fun isPortalDisabled(error: PanelError?): Boolean =
    error is PanelError.ServerError && error.httpCode == HTTP_NOT_IMPLEMENTED

// ============================================================
// 人员（门户用户）列表屏
// ============================================================

/**
 * 人员（门户用户）列表 + 创建门户用户入口。
 *
 * 数据读 [loadUsers]；返回 ServerError HTTP 501 时按“功能未接入”渲染（置灰创建按钮）。
 * [initialUsers] 为初始列表。
 */
@Composable
fun PeopleScreen(
    loadUsers: suspend () -> PanelResult<List<PortalUserView>>,
    onOpenPerson: (Long) -> Unit,
    onCreatePerson: () -> Unit,
    initialUsers: List<PortalUserView>? = null,
    modifier: Modifier = Modifier,
) {
    // The lifecycle owner is a LaunchedEffect key, so a different owner cancels and restarts the
    // fetch loop.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Seeded from initialUsers. Null means nothing has loaded yet and selects the loading branch,
    // while a non-null list, even an empty one, counts as loaded.
    val usersState = remember { mutableStateOf(initialUsers) }
    val users by usersState
    // The error stays non-null alongside a non-null users list, so the banner and the rows can
    // show together.
    val errorState = remember { mutableStateOf<PanelError?>(null) }
    val error by errorState
    // While true, the refresh link is greyed and ignores taps.
    val loadingState = remember { mutableStateOf(false) }
    val loading by loadingState
    // A counter used only as an effect key: each increment cancels the running fetch loop and
    // starts a new one. The holder itself is also handed to errorItem.
    val reloadTokenState = remember { mutableStateOf(0) }
    var reloadToken by reloadTokenState
    // Owned here and passed to searchItem as a holder rather than a value. It only drives
    // in-memory filtering and never triggers a fetch.
    val queryState = remember { mutableStateOf("") }
    val query by queryState

    // 进入页/刷新时取数，生命周期低于 STARTED 时暂停。
    LaunchedEffect(lifecycleOwner, reloadToken) {
        // repeatOnLifecycle runs the block each time the owner reaches STARTED and cancels it when
        // the owner drops below. Returning from the background therefore fetches again.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // loadPeople receives the loader and the three state holders. Whatever it writes into
            // them triggers recomposition of everything derived below.
            loadPeople(loadUsers, loadingState, usersState, errorState)
        }
    }

    // Null becomes an empty list, so the stats and the filter can run before the first load. The
    // stats always count every loaded user, not the filtered ones.
    val loaded = users.orEmpty()
    val stats = peopleStats(loaded)
    val visible = filterPeople(loaded, query)
    // 首屏延迟 loading（去闪烁）；creationUnsupported：后端返回 501 时禁用创建。
    val showLoading = rememberDelayedLoading(users == null)
    // True only for a ServerError with HTTP code 501. Every other error shows the banner instead.
    val creationUnsupported = isPortalDisabled(error)

    // 底部操作块浮在列表上，列表靠 contentPadding 让出其高度。
    var bottomHeightPx by remember { mutableIntStateOf(0) }
    // Converts the measured pixel height with the current density. The value stays 0 until
    // onSizeChanged first reports, so the first frame pads the list end by only 12dp.
    val bottomHeightDp = with(LocalDensity.current) { bottomHeightPx.toDp() }

    Box(modifier = modifier.fillMaxSize().background(Paper)) {
        Column(modifier = Modifier.fillMaxSize()) {
            ScreenTopBar(title = stringResource(R.string.pu_title)) {
                // The link is disabled while loading is true, so repeated taps cannot restart a
                // fetch that is still running. The colour switches to Secondary to match.
                Text(
                    text = stringResource(R.string.cat_refresh),
                    modifier = Modifier
                        .clickable(enabled = !loading) { reloadToken++ }
                        .padding(6.dp),
                    color = if (loading) Secondary else Teal,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            // weight(1f) lets the list take all the height below the top bar. The bottom padding
            // is the floating block's height plus 12dp, so a 180dp block gives 192dp and the last
            // row can scroll clear of it.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 0.dp, bottom = bottomHeightDp + 12.dp),
            ) {
                item {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        stringResource(R.string.pu_subtitle),
                        color = Secondary,
                        fontSize = 12.sp,
                    )
                }
                // Fed the totals of the whole loaded list, so the numbers do not change while a
                // search is active.
                statsItem(stats)
                searchItem(queryState)
                item {
                    Spacer(Modifier.height(20.dp))
                    Text(
                        stringResource(R.string.pu_list_title),
                        color = Ink,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                item {
                    // 列表顶部分隔线。
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 14.dp)
                            .height(1.dp)
                            .background(Soft),
                    )
                }
                // With a 501 the banner is suppressed because the "not connected" notice replaces
                // it. Any other error shows above whatever list content follows.
                if (error != null && !creationUnsupported) {
                    errorItem(errorState, reloadTokenState)
                }
                // The branch order decides precedence: the 501 notice, then not loaded, then no
                // users at all, then everything filtered out, then the rows. A 501 that arrives
                // before any list therefore shows the notice, not the loading item.
                if (creationUnsupported) {
                    // 功能未开放提示：创建按钮同时置灰。
                    item {
                        EmptyState(
                            stringResource(R.string.pu_portal_disabled),
                            hint = stringResource(R.string.pu_portal_disabled_hint),
                        )
                    }
                } else if (users == null) {
                    // 加载中：仅 showLoading 时渲染，避免快接口闪烁。
                    loadingItem(showLoading, errorState)
                } else if (loaded.isEmpty()) {
                    // 空态：无门户用户。The title is passed by position and the hint by name.
                    item {
                        EmptyState(
                            stringResource(R.string.pu_empty),
                            hint = stringResource(R.string.pu_empty_hint),
                        )
                    }
                } else if (visible.isEmpty()) {
                    // 有数据但被搜索过滤为空；the pu_no_match strings are separate from the pu_empty pair.
                    item {
                        EmptyState(
                            stringResource(R.string.pu_no_match),
                            hint = stringResource(R.string.pu_no_match_hint),
                        )
                    }
                } else {
                    // Only the filtered rows are emitted. Each tap is routed through onOpenPerson.
                    personItems(visible, onOpenPerson)
                }
                item { Spacer(Modifier.height(8.dp)) }
                // A decorative footer of two thin lines around a gradient strip, drawn after every
                // state branch.
                item {
                    // 列表尾部占位：上下细线 + 浅色渐变。
                    Column(
                        modifier = Modifier
                            .padding(horizontal = 0.dp)
                            .fillMaxWidth(),
                    ) {
                        Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).background(Soft))
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(
                                    Brush.verticalGradient(
                                        colors = listOf(Soft.copy(alpha = 0.25f), Soft),
                                        startY = 3f,
                                        endY = 18.dp.value,
                                    ),
                                )
                                .padding(vertical = 8.dp),
                        )
                        Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).background(Soft))
                    }
                }
            }
        }

        // 创建门户用户：置底浮出，功能未接入时按钮置灰。
        BottomCreateBlock(enabled = !creationUnsupported, modifier = Modifier.align(Alignment.BottomCenter).onSizeChanged { bottomHeightPx = it.height }, onAction = onCreatePerson)
    }
}

/** 深度统计卡：「已开户数」大字 + 右侧已停用数。*/
@Composable
internal fun StatCard(stats: PeopleStats) {
    // The opened count is shown raw with toString, not through formatCount.
    DeepCard {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Bottom,
        ) {
            Column {
                Text(text = stringResource(R.string.pu_stat_opened), color = OnDeepLabel, fontSize = 12.sp)
                Spacer(modifier = Modifier.height(6.dp))
                Text(text = stats.opened.toString(), color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            }
            // The weighted spacer pushes the disabled count to the right edge. Alignment.Bottom
            // lines it up with the bottom of the large number.
            Spacer(modifier = Modifier.weight(1f))
            // The disabled count is passed as the format argument of the pu_stat_disabled string.
            Text(
                text = stringResource(R.string.pu_stat_disabled, stats.disabled),
                color = OnDeepLabel,
                fontSize = 12.sp,
            )
        }
    }
}

/** 搜索框：左侧放大镜 + 占位提示 + 单行输入 + 非空时末尾清除按钮。仅本地筛选已加载数据。*/
@Composable
internal fun PeopleSearchField(query: String, onQueryChange: (String) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .padding(horizontal = 14.dp, vertical = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Search, contentDescription = null, modifier = Modifier.size(20.dp), tint = Secondary)
        Spacer(modifier = Modifier.width(10.dp))
        Box(modifier = Modifier.weight(1f)) {
            // The placeholder sits in the same Box underneath the text field and disappears as
            // soon as the first character arrives.
            if (query.isEmpty()) {
                Text(
                    stringResource(R.string.pu_search_hint),
                    color = Secondary.copy(alpha = 0.65f),
                    fontSize = 14.sp,
                )
            }
            // The field keeps no text of its own: each edit goes straight to onQueryChange, and
            // the caller must store it and pass it back as query, or the typing is lost.
            BasicTextField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = Ink, fontSize = 14.sp),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                singleLine = true,
                cursorBrush = SolidColor(Teal),
            )
        }
        // 清除按钮：点击清空输入。
        if (query.isNotEmpty()) {
            // Sending an empty string hides this button and brings the placeholder back on the
            // next recomposition.
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .clickable { onQueryChange("") },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.Clear,
                    contentDescription = stringResource(R.string.pu_search_clear),
                    modifier = Modifier.size(18.dp),
                    tint = Secondary,
                )
            }
        }
    }
}

/** 错误条：加载失败 + 重试。*/
@Composable
internal fun ErrorBanner(error: PanelError, onRetry: () -> Unit) {
    // The failure message embeds error.asText() as the argument of the pu_load_failed string.
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(DangerBg)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        Text(text = stringResource(R.string.pu_load_failed, error.asText()), color = Danger, fontSize = 12.sp, lineHeight = 18.sp)
        Spacer(modifier = Modifier.height(8.dp))
        // The retry link only invokes onRetry. What reloading means is decided by the caller.
        Text(
            text = stringResource(R.string.ov_retry),
            modifier = Modifier.clickable(onClick = onRetry).padding(horizontal = 2.dp, vertical = 2.dp),
            color = Teal,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** 底部操作块：说明卡 + 创建按钮。detectTapGestures 空 onTap 吞掉点击，防止穿透到底下的列表卡。*/
@Composable
private fun BottomCreateBlock(enabled: Boolean, modifier: Modifier = Modifier, onAction: () -> Unit) {
    // The opaque Paper background hides rows that scroll beneath the block. The empty tap detector
    // consumes taps on its padding and card, so they never reach the list cards underneath.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Paper)
            .pointerInput(Unit) { detectTapGestures { } }
            .padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 16.dp),
    ) {
        AsterCard {
            Text(
                text = "这里读取的是终端用户（门户用户）列表，可手动创建终端用户账户并下发密钥。",
                modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
                color = Secondary,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )
        }
        Spacer(modifier = Modifier.height(12.dp))
        // enabled is passed through unchanged. It is false only when the backend answered with
        // 501.
        PrimaryButton(
            text = stringResource(R.string.pu_create),
            onClick = onAction,
            enabled = enabled,
            icon = Icons.Filled.Add,
        )
    }
}

/** 人员列表行：首字头像 + 姓名 + keyPrefix/请求数 + 状态（停用=Danger，否则预算余额），点击打开详情。*/
@Composable
internal fun PersonRow(person: PortalUserView, onClick: () -> Unit) {
    // The whole card is the tap target for opening the person.
    AsterCard(onClick = onClick) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PersonAvatar(name = person.name, disabled = person.disabled)
            Spacer(modifier = Modifier.width(14.dp))
            // The weighted column takes the width left over after the avatar and the chevron, so
            // long names cannot push the chevron off the row.
            Column(modifier = Modifier.weight(1f)) {
                // 姓名：停用时 Secondary、否则 Ink。
                Text(
                    text = person.name.ifBlank { UID_PLACEHOLDER },
                    color = if (person.disabled) Secondary else Ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(modifier = Modifier.height(6.dp))
                Text(text = rowSubtitle(person), color = Secondary, fontSize = 11.sp)
                Spacer(modifier = Modifier.height(6.dp))
                // 状态：停用=Danger、启用=预算文本（余额/总额或不限额）。
                if (person.disabled) {
                    Text(text = stringResource(R.string.pu_status_disabled), color = Danger, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                } else {
                    // Only enabled users show budget text. Disabled users show the disabled label
                    // instead.
                    Text(text = rowBudgetText(person), color = Secondary, fontSize = 11.sp)
                }
            }
            Spacer(modifier = Modifier.width(10.dp))
            ChevronRight()
        }
    }
}

/** 首字头像：52dp、圆角 14dp，Mint 底 + Teal 首字；停用时 Soft 底 + Secondary 字。*/
@Composable
private fun PersonAvatar(name: String, disabled: Boolean) {
    Box(
        modifier = Modifier
            .size(52.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (disabled) Soft else Mint),
        contentAlignment = Alignment.Center,
    ) {
        // Uses the first UTF-16 character of the trimmed name, so "  Lin" shows "L". A blank name
        // shows the dash placeholder.
        Text(
            text = name.trim().take(1).ifEmpty { UID_PLACEHOLDER },
            color = if (disabled) Secondary else Teal,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** 副信息行：keyPrefix（key 前缀，空白时为占位符）+ 累计请求数。*/
@Composable
private fun rowSubtitle(p: PortalUserView): String {
    // A non-blank prefix gets an ellipsis, so "sk-ab" becomes "sk-ab…". A blank prefix becomes the
    // dash without an ellipsis.
    val prefix = p.keyPrefix.takeIf { it.isNotBlank() }?.let { it + "…" } ?: UID_PLACEHOLDER
    // The request count goes through formatCount and is placed inside the pu_row_requests string.
    return prefix + " · " + stringResource(R.string.pu_row_requests, formatCount(p.requests))
}

/** 预算文本：不限额（rpm 上限 > 0 时附 rpm）；否则 余额/总额。*/
@Composable
private fun rowBudgetText(p: PortalUserView): String {
    // The when is exhaustive over the two display cases: the Unlimited object is matched by
    // equality and Remaining by type.
    return when (val b = budgetDisplay(p.remaining, p.budget)) {
        PersonBudgetDisplay.Unlimited -> {
            val u = stringResource(R.string.pu_budget_unlimited)
            // The rpm suffix appears only when rpmLimit is positive and only for unlimited
            // budgets. A limit of 0 leaves just the unlimited text.
            if (p.rpmLimit > 0) u + " · " + stringResource(R.string.pu_value_rpm, p.rpmLimit) else u
        }
        is PersonBudgetDisplay.Remaining -> stringResource(R.string.pu_row_budget_remaining, b.remaining, b.total)
    }
}

/** 无姓名/key 占位：破折号。*/
private const val UID_PLACEHOLDER = "—"
