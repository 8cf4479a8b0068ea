/*
 * Lazy-list item that feeds one account's log list into LogsWindowCard. It groups the entries
 * through bucketLogs on each composition and shows the latest refresh time from shared state.
 */
package com.milevo.admin.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.milevo.admin.data.dto.AccountStatus
import com.milevo.admin.data.dto.RequestLogEntry
import com.milevo.admin.ui.LogsWindow
import com.milevo.admin.ui.bucketLogs

internal class LogsWindowItem(
    private val window: LogsWindow,
    private val accountLabel: String,
    private val uid: String,
    private val account: AccountStatus?,
    private val list: List<RequestLogEntry>,
    private val refreshedAtState: MutableState<String?>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // A blank or missing channel both become null, leaving the card one "no channel" case.
        // refreshedAt is read from state, so a new refresh time recomposes the card.
        LogsWindowCard(
            window = window,
            accountLabel = accountLabel,
            uid = uid,
            accountChannel = account?.channel?.takeIf { it.isNotBlank() },
            refreshedAt = refreshedAtState.value,
            buckets = bucketLogs(list)
        )
    }
}
