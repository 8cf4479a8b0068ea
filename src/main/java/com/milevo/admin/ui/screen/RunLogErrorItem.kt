package com.milevo.admin.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.res.StringResources_androidKt

import com.milevo.admin.R
import com.milevo.admin.data.PanelError
import com.milevo.admin.ui.PanelErrorTextKt
import com.milevo.admin.ui.components.UiKitKt

import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3

/**
 * Error row for the run log. errorState must be non-null whenever this item is composed, because
 * its value is read with !! and would throw.
 */
internal class RunLogErrorItem(
    private val errorState: MutableState<PanelError?>,
    private val retryNonceState: MutableState<Int>,
) : Function3<LazyItemScope, Composer?, Int, Unit> {
    override fun invoke(itemScope: LazyItemScope, composer: Composer?, marker: Int) {
        // Skips only when the marker reports nothing changed (its 0x11 bits read exactly 16) and
        // the composer allows skipping.
        if ((marker and 0x11) == 16 && composer!!.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    402848935,
                    marker,
                    -1,
                    "com.milevo.admin.ui.screen.RunLogScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (RunLogScreen.kt:501)",
                )
            }

            // The error text fills the argument of R.string.log_error. The retry lambda is
            // remembered, so one instance is kept across recompositions.
            UiKitKt.EmptyState(
                StringResources_androidKt.stringResource(
                    R.string.log_error,
                    arrayOf<Any>(PanelErrorTextKt.asText(errorState.value!!, composer, 0)),
                    composer,
                    0,
                ),
                null,
                null,
                ComposableLambdaKt.rememberComposableLambda(
                    1694565459,
                    true,
                    RunLogErrorRetry(retryNonceState),
                    composer,
                    54,
                ) as Function2<Composer?, Int, Unit>,
                composer,
                3072,
                6,
            )
            // Closes the trace opened above, and only when tracing is active.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        }
    }
}
