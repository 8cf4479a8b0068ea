package com.milevo.admin.ui.screen

import androidx.compose.runtime.MutableState

import com.milevo.admin.data.PanelError
import com.milevo.admin.data.PanelResult
import com.milevo.admin.data.dto.PortalUserView

/**
 * Loads the people directory and hands the results to the screen state. Clears the error on a
 * successful load, records it on failure, and always clears the loading flag.
 */
internal suspend fun loadPeople(
    loadUsers: suspend () -> PanelResult<List<PortalUserView>>,
    loading: MutableState<Boolean>,
    users: MutableState<List<PortalUserView>?>,
    error: MutableState<PanelError?>,
) {
    // Set before the call so the placeholder shows for the whole load.
    loading.value = true
    try {
        when (val result = loadUsers()) {
            is PanelResult.Ok -> {
                users.value = result.value
                // Only success clears the error; a failed load keeps the previous list.
                error.value = null
            }
            is PanelResult.Err -> error.value = result.error
        }
    } finally {
        // In finally so the flag also drops if loadUsers throws or is cancelled.
        loading.value = false
    }
}
