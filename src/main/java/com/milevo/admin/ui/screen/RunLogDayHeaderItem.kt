package com.milevo.admin.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt

import kotlin.jvm.functions.Function3

/**
 * Header for one RunLogDay. The day is fixed at construction, so each day needs its own instance.
 */
internal class RunLogDayHeaderItem(
    private val day: RunLogDay,
) : Function3<LazyItemScope, Composer?, Int, Unit> {
    override fun invoke(itemScope: LazyItemScope, composer: Composer?, marker: Int) {
        // Skips only when the marker reports no change and the composer can skip.
        if ((marker and 0x11) == 16 && composer!!.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    1178821093,
                    marker,
                    -1,
                    "com.milevo.admin.ui.screen.RunLogScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (RunLogScreen.kt:526)",
                )
            }

            DayHeader(day = day, composer = composer, bits = 0)
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        }
    }
}
