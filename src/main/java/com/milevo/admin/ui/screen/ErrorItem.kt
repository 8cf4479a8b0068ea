/*
 * Shows the current panel error as a lazy-list banner whose retry only increments a shared token
 * for other code to react to.
 */
package com.milevo.admin.ui.screen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.milevo.admin.data.PanelError

/** Adds the error banner item; retrying bumps [reloadToken]. Only used while [error] is set. */
internal fun LazyListScope.errorItem(
    error: MutableState<PanelError?>,
    reloadToken: MutableState<Int>,
) {
    item {
        Spacer(Modifier.height(12.dp))
        val current = error.value!!
        // Remembered once with no keys; the token is read at tap time, so retries count 0, 1, 2
        // from its current value.
        val onRetry = remember { { reloadToken.value = reloadToken.value + 1 } }
        ErrorBanner(current, onRetry)
    }
}
