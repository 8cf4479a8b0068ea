package com.milevo.admin.ui.screen

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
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
import com.milevo.admin.ui.theme.secondary

@Composable
internal fun LazyItemScope.CatalogSearchAndFilterItem(
    query: MutableState<String>,
    groups: List<CatalogGroup>,
    prefixFilter: MutableState<String?>,
) {
    Text(
        text = stringResource(R.string.cat_subtitle),
        fontSize = 12.sp,
        color = secondary,
        lineHeight = 18.sp,
    )
    Spacer(Modifier.height(16.dp))

    // Each keystroke writes straight into the shared query state, so the list filters while the
    // user types.
    CatalogSearchField(
        value = query.value,
        onValueChange = { query.value = it },
    )

    Spacer(Modifier.height(16.dp))

    // Remembered so the chip row keeps its horizontal offset across recompositions.
    val chipsScroll = rememberScrollState()
    Row(
        modifier = Modifier
            .horizontalScroll(chipsScroll),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // "All" is selected exactly when prefixFilter is null. Tapping it clears the group filter.
        CatalogFilterChip(
            label = stringResource(R.string.cat_filter_all),
            selected = prefixFilter.value == null,
            onClick = { prefixFilter.value = null },
        )
        // One chip per group, matched by key. Two groups with the same key would both show as
        // selected and set the same filter.
        groups.forEach { group ->
            CatalogFilterChip(
                label = group.label(),
                selected = prefixFilter.value == group.key,
                onClick = { prefixFilter.value = group.key },
            )
        }
    }
}
