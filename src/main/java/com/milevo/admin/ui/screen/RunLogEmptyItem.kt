package com.milevo.admin.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.ui.res.StringResources_androidKt

import com.milevo.admin.R
import com.milevo.admin.ui.components.UiKitKt

import kotlin.jvm.functions.Function3

/**
 * Shown when the log has no rows. sourceNote goes in EmptyState's second slot, under the empty
 * message.
 */
internal class RunLogEmptyItem(
    private val sourceNote: String,
) : Function3<LazyItemScope, Composer?, Int, Unit> {
    override fun invoke(itemScope: LazyItemScope, composer: Composer?, marker: Int) {
        // Same skip rule as the other rows: unchanged marker and a composer that allows skipping.
        if ((marker and 0x11) == 16 && composer!!.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    618889257,
                    marker,
                    -1,
                    "com.milevo.admin.ui.screen.RunLogScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (RunLogScreen.kt:521)",
                )
            }

            // No action is offered here, so the last two content slots are null.
            UiKitKt.EmptyState(
                StringResources_androidKt.stringResource(R.string.log_empty, composer, 0),
                sourceNote,
                null,
                null,
                composer,
                0,
                12,
            )
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        }
    }
}
