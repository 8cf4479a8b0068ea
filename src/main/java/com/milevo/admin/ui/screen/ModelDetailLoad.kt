package com.milevo.admin.ui.screen

import android.content.Context
import androidx.compose.runtime.MutableState
import com.milevo.admin.data.PanelError
import com.milevo.admin.data.PanelResult
import com.milevo.admin.ui.AppSession
import com.milevo.admin.ui.asText
import kotlinx.coroutines.awaitCancellation

// Loads the channels, then fetches the model catalog only when neither the entry nor a cached
// catalog is available; afterwards suspends until the caller is cancelled.
suspend fun loadModelDetail(
    session: AppSession,
    modelId: String,
    loadErrorState: MutableState<PanelError?>,
    showMessage: (String) -> Unit,
    context: Context,
) {
    session.loadChannels()
    // The catalog is fetched only when both the entry and any cached catalog are missing, so a
    // cached catalog that lacks this id is not fetched again.
    if (session.modelEntry(modelId) == null && session.modelCatalog.catalog == null) {
        when (val r = session.refreshModelCatalog()) {
            is PanelResult.Ok -> loadErrorState.value = null
            is PanelResult.Err -> {
                // The error stays in state for the error item and is also shown once as a message.
                loadErrorState.value = r.error
                showMessage(r.error.asText(context))
            }
        }
    }
    // Never returns normally; the function ends only by cancellation.
    awaitCancellation()
}
