package com.milevo.admin.ui.screen

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.milevo.admin.R
import com.milevo.admin.ui.LogsWindow
import com.milevo.admin.ui.theme.secondary

/** 日志列表末尾的提示行（总条数与展示上限）。 */
internal class LogsTailItem(private val window: LogsWindow) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The 1000 cap is a literal here, not read from window, so any cap applied to the list
        // must be changed alongside it.
        val note = stringResource(R.string.det_logs_tail, window.total, 1000)
        Text(text = note, modifier = Modifier.padding(top = 6.dp), color = secondary, fontSize = 10.5.sp, lineHeight = 16.sp)
    }
}
