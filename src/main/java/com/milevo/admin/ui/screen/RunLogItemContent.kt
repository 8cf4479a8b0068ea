package com.milevo.admin.ui.screen

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState

import com.milevo.admin.data.dto.RequestLogEntry
import com.milevo.admin.data.dto.RequestMetrics
import com.milevo.admin.ui.AppSession
import com.milevo.admin.ui.ChatLineFacts

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function4
import kotlin.jvm.internal.Lambda

import kotlinx.coroutines.CoroutineScope

/**
 * Row content for the run log. items must be the same list the key and content-type lambdas index,
 * or rows and keys disagree.
 */
internal class RunLogItemContent(
    private val items: List<RunLogItem>,
    private val eventIndex: Map<String, RequestLogEntry>,
    private val coroutineScope: CoroutineScope,
    private val session: AppSession,
    private val context: Context,
    private val traceItemState: MutableState<RunLogItem?>,
    private val traceFactsState: MutableState<ChatLineFacts?>,
    private val traceEntryState: MutableState<RequestLogEntry?>,
    private val traceLookupState: MutableState<TraceLookup>,
    private val metricsState: MutableState<RequestMetrics?>,
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer?, Int, Unit> {
    override fun invoke(itemScope: LazyItemScope, index: Int, composer: Composer?, marker: Int) {
        var marker = marker
        ComposerKt.sourceInformation(composer!!, "C152@7074L22:LazyDsl.kt#428nma")
        // Bits 6 record whether itemScope changed (4) or stayed the same (2). Bits 48 do the same
        // for index (32 changed, 16 same).
        if ((marker and 6) == 0) {
            marker = marker or if (composer!!.changed(itemScope)) 4 else 2
        }
        if ((marker and 48) == 0) {
            marker = marker or if (composer.changed(index)) 32 else 16
        }
        // 147 masks both parameter fields plus bit 1. The value 146 (128|16|2) means neither
        // changed, so the body is skipped only then and when the composer can skip.
        if ((marker and 147) != 146 || !composer!!.skipping) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    -632812321,
                    marker,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)",
                )
            }

            val item = items[index]
            composer!!.startReplaceGroup(492712447)
            composer.startReplaceGroup(-1923765968)
            // Only chat rows can open a request trace.
            val openTrace = if (item.ch == "chat") {
                composer.startReplaceGroup(-1923763964)
                // The handler is rebuilt when eventIndex, coroutineScope, session, context or the
                // row changes. The MutableState holders are not checked.
                var invalid = false
                invalid = invalid or composer.changedInstance(eventIndex)
                invalid = invalid or composer.changedInstance(coroutineScope)
                invalid = invalid or composer.changedInstance(session)
                invalid = invalid or composer.changedInstance(context)
                invalid = invalid or composer.changed(item)
                var it = composer.rememberedValue()
                // Empty means nothing is remembered yet at this slot.
                if (invalid || it === Composer.Companion.Empty) {
                    it = RunLogOpenTrace(
                        row = item,
                        eventIndex = eventIndex,
                        scope = coroutineScope,
                        traceItemState = traceItemState,
                        traceFactsState = traceFactsState,
                        traceEntryState = traceEntryState,
                        traceLookupState = traceLookupState,
                        session = session,
                        context = context,
                        metricsState = metricsState,
                    )
                    composer.updateRememberedValue(it)
                }
                val remembered = it as Function0<Unit>?
                composer.endReplaceGroup()
                remembered
            } else {
                // Non-chat rows get a null handler.
                null
            }
            // Group ends must mirror the starts above in reverse order.
            composer.endReplaceGroup()
            RunLogRow(
                item = item,
                onOpenTrace = openTrace,
                composer = composer,
                bits = 0,
            )
            composer.endReplaceGroup()
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
