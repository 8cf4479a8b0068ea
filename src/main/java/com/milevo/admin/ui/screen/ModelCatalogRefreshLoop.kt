package com.milevo.admin.ui.screen

import android.content.Context
import androidx.compose.runtime.MutableState

import com.milevo.admin.data.PanelError
import com.milevo.admin.ui.AppSession

import kotlinx.coroutines.channels.Channel

// Initial load, then one forced refresh per received request.
internal suspend fun modelCatalogRefreshLoop(
    session: AppSession,
    refreshRequests: Channel<Unit>,
    refreshingState: MutableState<Boolean>,
    catalogErrorState: MutableState<PanelError?>,
    probeErrorState: MutableState<PanelError?>,
    showMessage: (String) -> Unit,
    context: Context,
) {
    // Channels are loaded before the first catalog refresh, so that refresh starts after them.
    session.loadChannels()
    refreshCatalog(refreshingState, session, catalogErrorState, probeErrorState, showMessage, context, force = false)
    // Only the initial load uses force = false. Each later refresh waits for one request. The loop
    // ends only when receive throws on cancellation or a closed channel.
    refreshRequests.receive()
    while (true) {
        refreshCatalog(
            refreshingState, session,
            catalogErrorState, probeErrorState, showMessage, context,
            force = true,
        )
        refreshRequests.receive()
    }
}
