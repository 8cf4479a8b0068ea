package com.milevo.admin.ui.screen

import androidx.compose.runtime.MutableState
import com.milevo.admin.ui.AppSession

/** Refresh handler that sets the refreshing flag while reloading the overview. */
internal class AccountDetailRefreshAction(
    private val session: AppSession,
    private val refreshing: MutableState<Boolean>
) {
    /**
     * The flag is raised before the reload starts and lowered only after it returns.
     */
    suspend operator fun invoke() {
        refreshing.value = true
        session.refreshOverview()
        refreshing.value = false
    }
}
