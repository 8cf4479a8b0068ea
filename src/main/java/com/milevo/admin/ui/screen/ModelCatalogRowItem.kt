package com.milevo.admin.ui.screen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.milevo.admin.data.dto.ModelCatalogEntry
import com.milevo.admin.data.dto.ModelCatalogResponse
import com.milevo.admin.data.dto.isProvablyLive
import com.milevo.admin.data.dto.measuredLimit
import com.milevo.admin.ui.AppSession

internal class ModelCatalogRowItem(
    private val items: List<Any>,
    private val catalog: ModelCatalogResponse?,
    private val anyProbe: Boolean,
    private val session: AppSession,
    private val onOpenModel: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Assumes the item at index is a ModelCatalogEntry; any other type throws.
        val entry = items[index] as ModelCatalogEntry
        // Without a loaded catalog the entry is never shown as provably live.
        val provablyLive = catalog?.let { catalog -> catalog.isProvablyLive(entry) } ?: false
        // Probes are only looked up once any probe result exists
        val probe = if (anyProbe) session.modelProbe(entry.id) else null
        // Null when no probe was looked up or none exists.
        val measured = probe?.measuredLimit
        ModelCard(
            entry = entry,
            provablyLive = provablyLive,
            measuredLimit = measured,
            onClick = {
                onOpenModel(entry.id)
            },
        )
        // Trailing spacer leaves 12dp below every card, including the last.
        Spacer(Modifier.height(12.dp))
    }
}
