/*
 * Shows the refresh error held in errorState as a banner, followed by a 12 dp gap.
 */
package com.milevo.admin.ui.screen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.milevo.admin.data.PanelError

@Composable
internal fun LazyItemScope.RefreshErrorBannerItem(errorState: MutableState<PanelError?>) {
    // The !! requires callers to emit this item only while errorState holds an error, because a
    // null value throws NullPointerException.
    val refreshError = errorState.value!!
    RefreshErrorBanner(refreshError)
    Spacer(Modifier.height(12.dp))
}
