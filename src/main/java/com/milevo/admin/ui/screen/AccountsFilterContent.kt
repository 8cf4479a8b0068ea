package com.milevo.admin.ui.screen

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milevo.admin.R
import com.milevo.admin.data.dto.AccountStatus
import com.milevo.admin.data.dto.ChannelRegistry
import com.milevo.admin.ui.OwnershipFilter
import com.milevo.admin.ui.channelOptions
import com.milevo.admin.ui.theme.secondary

/**
 * Renders the channel and ownership filter chips; both filters are owned by the caller and changed
 * here only by assigning a new value.
 */
@Composable
fun AccountsFilterContent(
    registry: ChannelRegistry,
    accounts: List<AccountStatus>,
    channelFilter: MutableState<Set<String>>,
    ownershipFilter: MutableState<OwnershipFilter>,
) {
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
            val ownReg = stringResource(R.string.own_portal_private)
            FilterChipItem(
                label = ownReg,
                selected = ownershipFilter.value == OwnershipFilter.PortalPrivate,
                onClick = { ownershipFilter.value = OwnershipFilter.PortalPrivate },
            )
        }
    }
}
