package com.milevo.admin.ui.screen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.milevo.admin.data.dto.AccountStatus

/** Renders one account row followed by a fixed vertical gap. */
@Composable
fun LazyItemScope.AccountsItemContent(
    index: Int,
    items: List<AccountStatus>,
    onOpenAccount: (AccountStatus) -> Unit,
    portalNames: MutableState<Map<String, String>>,
) {
    // index must lie within items, or this lookup throws.
    val item = items[index]
    // Reading portalNames.value here makes this row recompose whenever a new map is assigned.
    AccountRow(
        item = item,
        portalNames = portalNames.value,
        onClick = { onOpenAccount(item) },
    )
    // The gap follows every row, including the last.
    Spacer(Modifier.height(12.dp))
}
