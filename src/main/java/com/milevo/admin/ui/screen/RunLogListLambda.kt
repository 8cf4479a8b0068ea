package com.milevo.admin.ui.screen

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.milevo.admin.data.PanelError
import com.milevo.admin.data.dto.RequestLogEntry
import com.milevo.admin.data.dto.RequestMetrics
import com.milevo.admin.ui.AppSession
import kotlinx.coroutines.CoroutineScope

/**
 * Captures the screen state once and forwards it unchanged to runLogScreenItems each time the list
 * content is built. items, query and archiveEnabled are fixed at construction, so a changed value
 * needs a new instance. The MutableState fields are shared objects, so writes through them reach
 * the caller's state.
 */
internal class RunLogListLambda(
    private val items: List<RunLogItem>,
    private val query: String,
    private val loadedOnce: MutableState<Boolean>,
    private val error: MutableState<PanelError?>,
    private val metrics: MutableState<RequestMetrics?>,
    private val metricsError: MutableState<PanelError?>,
    private val archiveEnabled: Boolean,
    private val archiveEntries: MutableState<List<RequestLogEntry>?>,
    private val cache: Map<*, *>,
    private val scope: CoroutineScope,
    private val session: AppSession,
    private val context: Context,
    private val expandedItems: MutableState<*>,
    private val selectedItem: MutableState<RunLogItem?>,
    private val pendingDelete: MutableState<*>,
    private val confirmOpen: MutableState<Boolean>,
    private val scrollState: MutableState<*>
) : Function1<LazyListScope, Unit> {
    override fun invoke(listScope: LazyListScope) {
        runLogScreenItems(
            items = items,
            query = query,
            loadedOnce = loadedOnce,
            error = error,
            metrics = metrics,
            metricsError = metricsError,
            archiveEnabled = archiveEnabled,
            archiveEntries = archiveEntries,
            cache = cache,
            scope = scope,
            session = session,
            context = context,
            expandedItems = expandedItems,
            selectedItem = selectedItem,
            pendingDelete = pendingDelete,
            confirmOpen = confirmOpen,
            scrollState = scrollState,
            listScope = listScope,
        )
    }
}
