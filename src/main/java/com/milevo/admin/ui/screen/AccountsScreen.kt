/*
 * Renders the account list screen and keeps it refreshed. On entering composition, one effect
 * loads channels once and then refreshes the overview in an endless loop, storing the last
 * failure. A second effect loads portal user names once. On each recomposition the accounts from
 * the session overview are filtered twice: once without the status filter to get the chip counts,
 * and once with every filter to get the visible rows. The visible rows are then split into titled
 * sections, grouped by owner when the PortalPrivate ownership filter is active and by channel
 * otherwise. Every filter and the panel flag live in remember inside this composable and are
 * changed only through the chips and the search field.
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milevo.admin.R
import com.milevo.admin.data.PanelError
import com.milevo.admin.data.PanelResult
import com.milevo.admin.data.dto.AccountStatus
import com.milevo.admin.ui.AppSession
import com.milevo.admin.ui.OwnershipFilter
import com.milevo.admin.ui.OwnershipKind
import com.milevo.admin.ui.StatusFilter
import com.milevo.admin.ui.accentColor
import com.milevo.admin.ui.asText
import com.milevo.admin.ui.channelOptions
import com.milevo.admin.ui.components.AsterCard
import com.milevo.admin.ui.components.ChevronRight
import com.milevo.admin.ui.components.EmptyState
import com.milevo.admin.ui.components.ScreenTopBar
import com.milevo.admin.ui.components.StatusPill
import com.milevo.admin.ui.components.rememberDelayedLoading
import com.milevo.admin.ui.filterAccounts
import com.milevo.admin.ui.formatCount
import com.milevo.admin.ui.friendlyTimeText
import com.milevo.admin.ui.groupByChannel
import com.milevo.admin.ui.groupByPrivateOwner
import com.milevo.admin.ui.isUnlimitedCredits
import com.milevo.admin.ui.labelRes
import com.milevo.admin.ui.ownership
import com.milevo.admin.ui.ownershipFilterIsEmpty
import com.milevo.admin.ui.pillKind
import com.milevo.admin.ui.portalNameByUid
import com.milevo.admin.ui.statusCounts
import com.milevo.admin.ui.theme.danger
import com.milevo.admin.ui.theme.dangerBg
import com.milevo.admin.ui.theme.ink
import com.milevo.admin.ui.theme.line
import com.milevo.admin.ui.theme.paper
import com.milevo.admin.ui.theme.secondary
import com.milevo.admin.ui.theme.teal
import com.milevo.admin.ui.visualStatus
import kotlinx.coroutines.delay

/**
 * 账号列表：搜索、状态 / 渠道 / 归属筛选，按渠道（或归属用户）分组的账号行；每 5 秒刷新概览。
 * The state holders are written to directly, so the caller's state and this UI stay in step
 * without callbacks.
 */
@Composable
fun AccountsScreen(
    session: AppSession,
    onOpenAccount: (String) -> Unit,
    onAddAccount: () -> Unit,
    showMessage: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each holder uses remember and not rememberSaveable, so it survives recomposition but resets
    // when the screen leaves composition: the query goes back to empty, the filters to All, the
    // panel closes, names and error are cleared.
    val query = remember { mutableStateOf("") }
    val statusFilter = remember { mutableStateOf(StatusFilter.All) }
    val channelFilter = remember { mutableStateOf(emptySet<String>()) }
    val ownershipFilter = remember { mutableStateOf(OwnershipFilter.All) }
    val showFilterPanel = remember { mutableStateOf(false) }
    // Maps a uid to a portal display name. It stays empty until loadPortalNames succeeds, so until
    // then ownerLabel falls back to the uid form of the label.
    val portalNames = remember { mutableStateOf(emptyMap<String, String>()) }
    // Null means either that no refresh has finished yet or that the latest one succeeded. It is
    // never cleared by navigation, only by the next successful refresh.
    val error = remember { mutableStateOf<PanelError?>(null) }

    // Keyed on Unit, so the effect starts once per entry into composition and is cancelled when
    // the screen leaves. That cancellation is the only thing that stops the polling loop.
    LaunchedEffect(Unit) { pollAccountsErrors(session, error) }
    // A separate effect, so the names load alongside the polling instead of waiting behind its
    // endless loop. There is exactly one attempt, with no retry.
    LaunchedEffect(Unit) { loadPortalNames(session, portalNames) }

    val registry = session.channelRegistry
    // orEmpty makes accounts an empty list both before the first overview arrives and when the
    // overview holds no accounts. The when near the bottom separates these two cases by testing
    // session.overview first.
    val accounts = session.overview?.accounts.orEmpty()
    // The chip counts follow the query, channel and ownership filters but not the status filter,
    // so each chip tells how many rows picking it would show.
    val counts = statusCounts(
        filterAccounts(accounts, query.value, StatusFilter.All, channelFilter.value, ownershipFilter.value, registry)
    )
    // The same filter call as for counts, but with the chosen status, so every row in visible is
    // also counted in the chip for its status.
    val visible = filterAccounts(accounts, query.value, statusFilter.value, channelFilter.value, ownershipFilter.value, registry)
    // 用户专属视图按归属用户分组，其余按渠道分组；组标题与组内账号一一对应。
    val sections: List<Pair<String, List<AccountStatus>>> =
        if (ownershipFilter.value == OwnershipFilter.PortalPrivate) {
            // ownerLabel is composable. Calling it inside map still works because map is an inline
            // function, so the call stays within this composable's scope.
            groupByPrivateOwner(visible).map { ownerLabel(it.uid, it.owner, portalNames.value) to it.accounts }
        } else {
            // Example title: a group labelled X whose realm is Y becomes "X · Y"; a null realm
            // leaves just X.
            groupByChannel(visible, registry).map { group ->
                (group.realm?.let { "${group.label} · $it" } ?: group.label) to group.accounts
            }
        }
    // The hook is given whether the overview is still missing. Its result only decides whether the
    // syncing placeholder is drawn inside the null-overview item.
    val showLoading = rememberDelayedLoading(session.overview == null)

    // The top bar sits outside the lazy list, so only the list below it scrolls. weight(1f) gives
    // the list all the height left under the bar.
    Column(modifier = modifier.fillMaxSize().background(paper)) {
        ScreenTopBar(title = stringResource(R.string.acc_title), large = true) {
            Text(
                text = stringResource(R.string.acc_add),
                modifier = Modifier.clickable(onClick = onAddAccount).padding(6.dp),
                color = teal,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // Every part below, including the search field and the chips, is an item of this one lazy
        // list, so the controls scroll away together with the rows.
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
        ) {
            item {
                Spacer(Modifier.height(12.dp))
                // This count is the size of the list passed in, while the chip counts come from counts, so the
                // numbers can differ.
                Text(
                    stringResource(R.string.acc_subtitle, accounts.size),
                    color = secondary,
                    fontSize = 12.sp
                )
                Spacer(Modifier.height(14.dp))
                // Every keystroke writes straight into query. That recomposes the screen and
                // reruns both filterAccounts calls and the grouping.
                SearchField(query.value) { query.value = it }
                Spacer(Modifier.height(16.dp))
                // The row scrolls sideways so all four chips stay reachable on narrow screens.
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // A chip is selected only when the filter equals its value, so one chip at most is
                    // highlighted.
                    FilterChipItem(
                        stringResource(R.string.acc_filter_all, counts.total),
                        statusFilter.value == StatusFilter.All
                    ) { statusFilter.value = StatusFilter.All }
                    // Tapping a chip only replaces statusFilter. counts ignores the status filter,
                    // so the numbers on the chips do not change when a different chip is picked.
                    FilterChipItem(
                        stringResource(R.string.acc_filter_healthy, counts.healthy),
                        statusFilter.value == StatusFilter.Healthy
                    ) { statusFilter.value = StatusFilter.Healthy }
                    FilterChipItem(
                        stringResource(R.string.acc_filter_cooling, counts.cooling),
                        statusFilter.value == StatusFilter.Cooling
                    ) { statusFilter.value = StatusFilter.Cooling }
                    FilterChipItem(
                        stringResource(R.string.acc_filter_inactive, counts.inactive),
                        statusFilter.value == StatusFilter.Inactive
                    ) { statusFilter.value = StatusFilter.Inactive }
                }
                Spacer(Modifier.height(20.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Only PortalPrivate changes the title. Every other ownership value shows the group title.
                    Text(
                        text = if (ownershipFilter.value == OwnershipFilter.PortalPrivate)
                            stringResource(R.string.own_portal_private)
                        else stringResource(R.string.acc_group_title),
                        color = ink,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // The weighted spacer takes up the leftover row width, which pushes the filter action to
                    // the far end.
                    Spacer(Modifier.weight(1f))
                    // The clickable is placed before the padding, so the 4dp padding counts as part of the
                    // touch area. Each tap flips the panel between open and closed.
                    Text(
                        stringResource(R.string.acc_filter_action),
                        modifier = Modifier
                            .clickable { showFilterPanel.value = !showFilterPanel.value }
                            .padding(4.dp),
                        color = teal,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            /*
             * Renders the channel and ownership filter chips; both filters are owned by the caller and changed
             * here only by assigning a new value.
             */
            if (showFilterPanel.value) item {
                // Shown only while showFilterPanel is true. Hiding the panel leaves the channel
                // and ownership filters exactly as they were, so they keep applying to the list.
                Column {
                    Spacer(Modifier.height(10.dp))
                    Text(stringResource(R.string.acc_channel_filter), color = secondary, fontSize = 11.sp)
                    Spacer(Modifier.height(8.dp))
                    // Each chip row has its own scroll state, so a long channel list scrolls without moving
                    // the ownership row.
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The options come from both the registry and the loaded accounts. A chip
                        // is drawn as selected when its key is currently in the channel set.
                        channelOptions(registry, accounts).forEach { option ->
                            val selected = option.key in channelFilter.value
                            // Toggle the channel key against the current filter at click time
                            FilterChipItem(option.label, selected) {
                                // Reassigning a new set, rather than changing the old one, is what updates the
                                // state; removing the last key leaves an empty set.
                                channelFilter.value =
                                    if (option.key in channelFilter.value) channelFilter.value - option.key else channelFilter.value + option.key
                            }
                        }
                    }

                    Spacer(Modifier.height(14.dp))
                    Text(
                        stringResource(R.string.own_filter),
                        color = secondary,
                        fontSize = 11.sp,
                    )
                    Spacer(Modifier.height(8.dp))
                    // Exactly one ownership chip is selected at a time, because each click replaces the single
                    // OwnershipFilter value instead of toggling it.
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        val own = stringResource(R.string.own_all)
                        FilterChipItem(
                            label = own,
                            selected = ownershipFilter.value == OwnershipFilter.All,
                            onClick = { ownershipFilter.value = OwnershipFilter.All },
                        )
                        val adminOnly = stringResource(R.string.own_admin_pool)
                        FilterChipItem(
                            label = adminOnly,
                            selected = ownershipFilter.value == OwnershipFilter.AdminPool,
                            onClick = { ownershipFilter.value = OwnershipFilter.AdminPool },
                        )
                        // This label is the same string used for the group title above. Picking
                        // this chip therefore both changes that title and switches the sections to
                        // grouping by owner.
                        val ownReg = stringResource(R.string.own_portal_private)
                        FilterChipItem(
                            label = ownReg,
                            selected = ownershipFilter.value == OwnershipFilter.PortalPrivate,
                            onClick = { ownershipFilter.value = OwnershipFilter.PortalPrivate },
                        )
                    }
                }
            }
            // The last refresh failed: the list below still shows the last overview that arrived.
            error.value?.let { err ->
                item {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        err.asText(),
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(dangerBg)
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        color = danger,
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                    )
                }
            }
            item { Spacer(Modifier.height(12.dp)) }
            when {
                // The branches are tested in order, and the first match wins. A missing overview
                // comes first so the empty list from orEmpty is not shown as having no accounts.
                // The PortalPrivate case comes before the generic no-match case so it gets its own
                // message. Rows are drawn only when every earlier test fails.
                session.overview == null -> item {
                    // While showLoading is false this item still exists but draws nothing.
                    if (showLoading) EmptyState(stringResource(R.string.ov_syncing))
                }
                accounts.isEmpty() -> item {
                    EmptyState(stringResource(R.string.acc_empty), stringResource(R.string.acc_empty_hint))
                }
                // Because of the && short-circuit, ownershipFilterIsEmpty is called only when the
                // PortalPrivate filter is active.
                ownershipFilter.value == OwnershipFilter.PortalPrivate &&
                    ownershipFilterIsEmpty(accounts, ownershipFilter.value) -> item {
                    EmptyState(stringResource(R.string.own_empty))
                }
                visible.isEmpty() -> item {
                    EmptyState(stringResource(R.string.acc_no_match), stringResource(R.string.acc_no_match_hint))
                }
                else -> sections.forEach { (title, rows) ->
                    item { GroupHeader(title, rows.size) }
                    // Keying rows by uid lets each row keep its slot when a refresh returns a
                    // reordered list. Lazy list keys must be unique across all sections, so a uid
                    // may appear in only one section.
                    items(rows, key = { it.uid }) { item ->
                        // Reading portalNames.value here makes this row recompose whenever a new map is assigned.
                        AccountRow(
                            item = item,
                            portalNames = portalNames.value,
                            onClick = { onOpenAccount(item.uid) },
                        )
                        // The gap follows every row, including the last.
                        Spacer(Modifier.height(12.dp))
                    }
                }
            }
        }
    }
}

/**
 * Runs until cancelled, and each pass writes the refresh outcome into error. Because the delay
 * starts after the refresh returns, the real period is five seconds plus however long the refresh
 * takes.
 */
private suspend fun pollAccountsErrors(session: AppSession, error: MutableState<PanelError?>) {
    // Called once before the loop. Its result is discarded, so a failure here never shows up in
    // error and never stops the polling.
    session.loadChannels()
    // Each success clears the shown error; the loop ends only when the coroutine is cancelled
    // during delay.
    while (true) when (val refresh = session.refreshOverview()) {
        is PanelResult.Ok -> { error.value = null }
        is PanelResult.Err -> { error.value = refresh.error }
    }.also { delay(5_000) } // refresh the overview every five seconds
}

/**
 * Makes a single request. Its outcome is written to the state in one assignment, after the
 * suspending call returns.
 */
private suspend fun loadPortalNames(session: AppSession, portalNames: MutableState<Map<String, String>>) {
    // On failure the current map is kept, so names from the last successful load stay shown.
    val names = when (val users = session.listPortalUsers()) {
        is PanelResult.Ok -> portalNameByUid(users.value)
        is PanelResult.Err -> portalNames.value
    }
    // On Err this assigns the same map back, so a failed load leaves the shown names untouched.
    portalNames.value = names
}

/**
 * 归属用户的说法：有 uid 时取门户用户名（未知则显示 uid），无 uid 时显示原始 owner 串。
 */
@Composable
private fun ownerLabel(uid: String?, owner: String?, portalNames: Map<String, String>): String = when {
    // The uid branch wins even when an owner string is also present. Example: with names {u1 to
    // N}, uid u1 gives own_person with N; uid u2 is not in the map and gives own_person_uid with
    // u2.
    uid != null -> portalNames[uid]?.let { stringResource(R.string.own_person, it) }
        ?: stringResource(R.string.own_person_uid, uid)
    // A blank owner is treated the same as null and falls through to the generic unknown label.
    !owner.isNullOrBlank() -> stringResource(R.string.own_unknown_with_owner, owner)
    else -> stringResource(R.string.own_unknown)
}

/** 分组标题：组名 + 组内账号数。 */
@Composable
private fun GroupHeader(title: String, count: Int) {
    // The title is on the left and the count on the right; the weighted spacer between them takes
    // the leftover width. The count is the number of rows handed in for that section.
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = secondary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.weight(1f))
        Text(count.toString(), color = secondary, fontSize = 12.sp)
    }
}

/** 搜索框：放大镜 + 占位提示 + 单行输入 + 非空时的清除按钮。只筛选已加载的账号。 */
@Composable
private fun SearchField(value: String, onValueChange: (String) -> Unit) {
    // The modifier order sets the look: clip comes before background so the white fill has rounded
    // corners, and the padding comes last so it insets the content inside the border.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .border(1.dp, line, RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative, so it has no content description; the clear icon below does have
        // one.
        Icon(Icons.Filled.Search, contentDescription = null, modifier = Modifier.size(20.dp), tint = secondary)
        Spacer(Modifier.width(10.dp))
        // The hint and the text field are stacked in the same Box. The field is drawn second, so
        // it lies on top and receives the touches, while the hint shows through underneath.
        // weight(1f) gives the Box all the width between the icon and the clear button.
        Box(modifier = Modifier.weight(1f)) {
            // The hint shows only while the field is empty.
            if (value.isEmpty()) {
                Text(stringResource(R.string.acc_search_hint), color = secondary, fontSize = 14.sp)
            }
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = ink, fontSize = 14.sp),
                singleLine = true,
                cursorBrush = SolidColor(teal),
            )
        }
        // Tapping clear sends an empty string through the same callback as typing. That empties
        // query, hides this icon and brings the hint back.
        if (value.isNotEmpty()) {
            Icon(
                Icons.Filled.Clear,
                contentDescription = stringResource(R.string.acc_search_clear),
                modifier = Modifier.size(20.dp).clip(CircleShape).clickable { onValueChange("") },
                tint = secondary,
            )
        }
    }
}

/** 筛选 chip：选中为深底白字。 */
@Composable
internal fun FilterChipItem(label: String, selected: Boolean, onClick: () -> Unit) {
    // Order matters: clickable comes after border and before padding, so the ripple and the touch
    // target cover the whole rounded chip, including its padding.
    Text(
        label,
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) ink else Color.White)
            .border(1.dp, if (selected) ink else line, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        color = if (selected) Color.White else ink,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
    )
}

/** 一行账号：状态点、名称、额度、归属用户与上次成功时间，右侧状态胶囊。 */
@Composable
private fun AccountRow(item: AccountStatus, portalNames: Map<String, String>, onClick: () -> Unit) {
    // The status drives three things: the dot colour, the pill label and the pill style. Ownership
    // decides whether the owner line is shown.
    val status = item.visualStatus()
    val ownership = item.ownership()
    // isUnlimitedCredits is tested first, so it wins over the positive-total case. A null total
    // counts as 0 and shows the unknown text. Example: total 100 with credits 40 gives the credit
    // label followed by acc_row_credit_value formatted from 40 and 100.
    val credit = when {
        isUnlimitedCredits(item.creditsTotal) -> stringResource(R.string.acc_row_credit_unlimited)
        (item.creditsTotal ?: 0L) > 0L -> stringResource(R.string.acc_row_credit) + " " +
            stringResource(R.string.acc_row_credit_value, formatCount(item.credits), formatCount(item.creditsTotal ?: 0L))
        else -> stringResource(R.string.acc_row_credit_unknown)
    }
    AsterCard(onClick = onClick) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(10.dp).clip(CircleShape).background(status.accentColor()))
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                // A null or blank nickname falls back to the uid, so the row never has an empty
                // name.
                Text(
                    item.nickname?.takeIf { it.isNotBlank() } ?: item.uid,
                    color = ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(4.dp))
                Text(credit, color = secondary, fontSize = 12.sp)
                // The owner line appears only for portal-private accounts and uses the same label
                // rules as the owner section titles.
                if (ownership.kind == OwnershipKind.PortalPrivate) {
                    Spacer(Modifier.height(4.dp))
                    Text(ownerLabel(ownership.uid, ownership.rawOwner, portalNames), color = teal, fontSize = 11.sp)
                }
                // When friendlyTimeText returns null, both the spacer and the last-success line
                // are left out.
                item.lastSuccess.friendlyTimeText()?.let {
                    Spacer(Modifier.height(4.dp))
                    Text(stringResource(R.string.acc_row_last_success, it), color = secondary, fontSize = 11.sp)
                }
            }
            Spacer(Modifier.width(10.dp))
            StatusPill(stringResource(status.labelRes()), status.pillKind())
            ChevronRight()
        }
    }
}
