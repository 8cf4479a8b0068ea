package com.milevo.admin.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.milevo.admin.data.dto.AccountStatus

/** Status item of the account detail list. */
internal class StatusItem(private val account: AccountStatus) {
    /**
     * Holds no state; everything it shows comes from the account given at construction.
     */
    @Composable
    fun LazyItemScope.Content() {
        StatusSection(account)
    }
}
