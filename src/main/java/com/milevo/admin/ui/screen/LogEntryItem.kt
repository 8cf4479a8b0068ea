package com.milevo.admin.ui.screen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.milevo.admin.data.dto.RequestLogEntry

/** 单条请求日志行 + 间距；点击切换展开状态。 */
internal class LogEntryItem(
    private val items: List<RequestLogEntry>,
    private val maxDuration: Long,
    private val expandedId: MutableState<String?>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val entry = items[index]
        // Rows match by requestId, so entries sharing an id expand together.
        val expanded = expandedId.value == entry.requestId
        LogRow(entry, expanded, maxDuration) {
            // Tapping the open row closes it; tapping another replaces the id, so one id is open
            // at most.
            expandedId.value = if (expandedId.value == entry.requestId) null else entry.requestId
        }
        Spacer(Modifier.height(9.dp))
    }
}
