/*
 * Lazy-list item that shows a syncing placeholder while logs load.
 */
package com.milevo.admin.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.milevo.admin.R
import com.milevo.admin.ui.components.EmptyState

internal class SyncingItem(
    private val showLoading: Boolean,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // When showLoading is false the item composes nothing, so it takes no visible space.
        if (showLoading) EmptyState(stringResource(R.string.ov_syncing))
    }
}
