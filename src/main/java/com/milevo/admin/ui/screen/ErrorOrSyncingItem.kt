/*
 * Renders the status slot of the route list, choosing between an error with a retry button and a
 * syncing notice. A non-null error in errorState takes priority over showLoading, and when neither
 * applies nothing is emitted. Retry hands the same scope, session and state holders to
 * loadGenericRoute.
 */
package com.milevo.admin.ui.screen

import android.content.Context
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.milevo.admin.R
import com.milevo.admin.data.PanelError
import com.milevo.admin.ui.AppSession
import com.milevo.admin.ui.asText
import com.milevo.admin.ui.components.EmptyState
import com.milevo.admin.ui.components.OutlineButton
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.ErrorOrSyncingItem(
    context: Context,
    showLoading: Boolean,
    errorState: MutableState<PanelError?>,
    scope: CoroutineScope,
    session: AppSession,
    refreshingState: MutableState<Boolean>,
) {
    // The state is read once so that the null check and the message use the same value.
    val error = errorState.value
    if (error != null) {
        // The failure title comes from formatting the error's context-based text into the
        // gr_failed string.
        EmptyState(
            title = stringResource(R.string.gr_failed, error.asText(context)),
            action = {
                OutlineButton(
                    text = stringResource(R.string.ov_retry),
                    onClick = {
                        loadGenericRoute(scope, session, refreshingState, errorState)
                    },
                    modifier = Modifier.width(160.dp),
                )
            },
        )
    } else if (showLoading) {
        EmptyState(
            title = stringResource(R.string.ov_syncing),
        )
    }
}
