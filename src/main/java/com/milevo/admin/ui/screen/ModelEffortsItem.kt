package com.milevo.admin.ui.screen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.milevo.admin.data.dto.ModelCatalogEntry

@Composable
fun LazyItemScope.ModelEffortsItem(entry: ModelCatalogEntry) {
    // The 18.dp spacer sits above the card, matching the gap used by sibling cards.
    Spacer(Modifier.height(18.dp))
    EffortsCard(entry)
}
