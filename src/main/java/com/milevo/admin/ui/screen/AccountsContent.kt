package com.milevo.admin.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milevo.admin.R
import com.milevo.admin.data.dto.AccountStatus
import com.milevo.admin.ui.OwnershipFilter
import com.milevo.admin.ui.StatusCounts
import com.milevo.admin.ui.StatusFilter
import com.milevo.admin.ui.theme.ink
import com.milevo.admin.ui.theme.secondary
import com.milevo.admin.ui.theme.teal

/**
 * The state holders are written to directly, so the caller's state and this UI stay in step
 * without callbacks.
 */
@Composable
internal fun LazyItemScope.AccountsContent(
    accounts: List<AccountStatus>,
    query: MutableState<String>,
    counts: StatusCounts,
    statusFilter: MutableState<StatusFilter>,
    ownershipFilter: MutableState<OwnershipFilter>,
    showFilterPanel: MutableState<Boolean>
) {
    Spacer(Modifier.height(12.dp))
    // This count is the size of the list passed in, while the chip counts come from counts, so the
    // numbers can differ.
    Text(
        stringResource(R.string.acc_subtitle, accounts.size),
        color = secondary,
        fontSize = 12.sp
    )
    Spacer(Modifier.height(14.dp))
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
