package com.milevo.admin.ui.screen

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.milevo.admin.R
import com.milevo.admin.data.PanelError
import com.milevo.admin.ui.components.EmptyState

/** Adds the loading placeholder item, shown only while loading and without an error. */
internal fun LazyListScope.loadingItem(
    showLoading: Boolean,
    error: MutableState<PanelError?>,
) {
    item {
        // The item is always added and stays empty unless loading, so an error hides the
        // placeholder.
        if (error.value == null && showLoading) {
            EmptyState(stringResource(R.string.pu_loading))
        }
    }
}
