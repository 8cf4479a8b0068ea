package com.milevo.admin.ui.screen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * trace 窗的 tab 切换行,上下各留 12dp 间距。
 */
private class TraceTabRowItem(private val tabState: MutableState<TraceTab>) {
    @Composable
    fun LazyItemScope.invoke() {
        Spacer(Modifier.height(12.dp))
        val tab = tabState.value
        // Remembered once so the lambda stays stable across recompositions; it writes through
        // tabState, so it never holds a stale tab.
        val onTabSelected = remember { { t: TraceTab -> tabState.value = t } }
        ViewTabRow(tab, onTabSelected)
        Spacer(Modifier.height(12.dp))
    }
}
