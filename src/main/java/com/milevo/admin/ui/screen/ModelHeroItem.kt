package com.milevo.admin.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.milevo.admin.data.dto.ChannelRegistry
import com.milevo.admin.data.dto.ModelCatalogEntry
import java.util.Locale

@Composable
fun LazyItemScope.ModelHeroItem(entry: ModelCatalogEntry, registry: ChannelRegistry, live: Boolean) {
    // Locale.ROOT keeps the uppercased label the same on every device locale, for example Turkish
    // dotted i.
    val pool = channelLabel(entry, registry).uppercase(Locale.ROOT)
    HeroCard(entry, pool, realmLabel(entry, registry), live)
}
