package com.milevo.admin.ui.screen

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

import com.milevo.admin.data.ModelCatalogCache
import com.milevo.admin.data.PanelError
import com.milevo.admin.data.dto.ChannelRegistry
import com.milevo.admin.data.dto.ModelCatalogResponse
import com.milevo.admin.ui.AppSession

// Content of the catalog's LazyColumn, bound to the screen's state.
internal class ModelCatalogListLambda(
    private val response: ModelCatalogResponse?,
    private val hasRealCatalog: Boolean,
    private val groups: List<CatalogGroup>,
    private val filteredGroups: List<CatalogGroup>,
    private val refreshing: Boolean,
    private val refreshingState: MutableState<Boolean>,
    private val catalogErrorState: MutableState<PanelError?>,
    private val probeErrorState: MutableState<PanelError?>,
    private val snapshot: ModelCatalogCache.Snapshot,
    private val query: MutableState<String>,
    private val registry: ChannelRegistry?,
    private val session: AppSession,
    private val showMessage: (String) -> Unit,
) : (LazyListScope) -> Unit {
    /**
     * Forwards every captured value unchanged to catalogListContent, with the scope last. Keep the
     * constructor order aligned with that function's parameters: groups/filteredGroups and
     * catalogErrorState/probeErrorState share types, so a swap would still compile.
     */
    override fun invoke(scope: LazyListScope) = catalogListContent(
        response, hasRealCatalog, groups, filteredGroups,
        refreshing, refreshingState, catalogErrorState, probeErrorState,
        snapshot, query, registry, session, showMessage, scope,
    )
}
