package com.milevo.admin.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.milevo.admin.ui.LogDay
import com.milevo.admin.ui.logDayLabelRes

/** 按日分组的日期 header（日期、条数与今天/昨天标签）。 */
internal class DayHeaderItem(
    private val day: LogDay,
    private val todayKey: String,
    private val yesterdayKey: String,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The label compares day.key with the today and yesterday keys passed in; the count is
        // day.entries.size.
        DayHeader(day.key, day.entries.size, logDayLabelRes(day.key, todayKey, yesterdayKey))
    }
}
