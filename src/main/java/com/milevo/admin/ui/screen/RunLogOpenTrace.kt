package com.milevo.admin.ui.screen

import android.content.Context

import androidx.compose.runtime.MutableState

import com.milevo.admin.data.dto.RequestLogEntry
import com.milevo.admin.data.dto.RequestMetrics
import com.milevo.admin.ui.AppSession
import com.milevo.admin.ui.ChatLineFacts

import kotlin.jvm.functions.Function0

import kotlinx.coroutines.CoroutineScope

/**
 * Click handler for one chat row. It holds the state holders themselves, not their values, so
 * openTrace writes into the screen's current trace state.
 */
internal class RunLogOpenTrace(
    private val row: RunLogItem,
    private val eventIndex: Map<String, RequestLogEntry>,
    private val scope: CoroutineScope,
    private val traceItemState: MutableState<RunLogItem?>,
    private val traceFactsState: MutableState<ChatLineFacts?>,
    private val traceEntryState: MutableState<RequestLogEntry?>,
    private val traceLookupState: MutableState<TraceLookup>,
    private val session: AppSession,
    private val context: Context,
    private val metricsState: MutableState<RequestMetrics?>,
) : Function0<Unit> {
    /**
     * Passes this row as item. Every other argument is forwarded unchanged.
     */
    override fun invoke() {
        openTrace(
            eventIndex = eventIndex,
            scope = scope,
            traceItemState = traceItemState,
            traceFactsState = traceFactsState,
            traceEntryState = traceEntryState,
            traceLookupState = traceLookupState,
            session = session,
            context = context,
            metricsState = metricsState,
            item = row,
        )
    }
}
