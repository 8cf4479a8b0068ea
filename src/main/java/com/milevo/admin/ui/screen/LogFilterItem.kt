/*
 * Lazy-list item that shows the filter row with per-filter counts from the current list and writes
 * the chosen filter back to shared state.
 */
package com.milevo.admin.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.milevo.admin.data.dto.RequestLogEntry
import com.milevo.admin.ui.LogFilter
import com.milevo.admin.ui.logFilterCounts

internal class LogFilterItem(
    private val list: List<RequestLogEntry>,
    private val filterState: MutableState<LogFilter>,
    private val expandedIdState: MutableState<String?>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // Changing the filter also clears the expanded entry id, so no row stays expanded across a
        // filter switch.
        LogFilterRow(
            counts = logFilterCounts(list),
            current = filterState.value,
            onChange = {
                filterState.value = it
                expandedIdState.value = null
            }
        )
    }
}
