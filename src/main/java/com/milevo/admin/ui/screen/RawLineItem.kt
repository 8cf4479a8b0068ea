package com.milevo.admin.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * 原始行块列表项。
 */
private class RawLineItem(private val rawLine: String) {
    /**
     * Extension on LazyItemScope, so it only runs inside a lazy list item.
     */
    @Composable
    fun LazyItemScope.invoke() {
        RawLineBlock(rawLine)
    }
}
