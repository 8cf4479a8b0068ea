package com.milevo.admin.ui.screen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.milevo.admin.data.dto.ChannelRegistry
import com.milevo.admin.data.dto.ModelCatalogResponse

internal class FetchErrorItem(
    private val items: List<String>,
    private val catalog: ModelCatalogResponse,
    private val registry: ChannelRegistry,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val name = items[index]
        // Spacer sits before each card, so error cards stay 10dp apart and the first is offset
        // from the content above.
        Spacer(Modifier.height(10.dp))
        FetchErrorCard(name, catalog, registry)
    }
}
