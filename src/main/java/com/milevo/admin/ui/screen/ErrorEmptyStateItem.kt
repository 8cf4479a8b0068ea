/*
 * Renders a lazy-list item for a failed log load: an empty-state block whose title embeds the
 * current error text, plus a retry button that reruns the same load. The retry call gets the same
 * scope, session, uid and state holders this item was built with. A retry therefore updates the
 * very states this item reads from.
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
import com.milevo.admin.data.dto.RequestLogEntry
import com.milevo.admin.ui.AppSession
import com.milevo.admin.ui.asText
import com.milevo.admin.ui.components.EmptyState
import com.milevo.admin.ui.components.OutlineButton
import kotlinx.coroutines.CoroutineScope

internal class ErrorEmptyStateItem(
    private val context: Context,
    private val errorState: MutableState<PanelError?>,
    private val scope: CoroutineScope,
    private val session: AppSession,
    private val uid: String,
    private val refreshingState: MutableState<Boolean>,
    private val entriesState: MutableState<List<RequestLogEntry>>,
    private val refreshedAtState: MutableState<String?>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // Precondition: errorState must hold a non-null error whenever this item is composed. The
        // error is turned into text with the given context and formatted into the failure string.
        EmptyState(
            title = stringResource(R.string.det_logs_failed, errorState.value!!.asText(context)),
            subtitle = stringResource(R.string.det_logs_empty_hint)
        ) {
            OutlineButton(
                label = stringResource(R.string.ov_retry),
                onClick = {
                    loadAccountLogs(
                        scope,
                        session,
                        uid,
                        refreshingState,
                        entriesState,
                        errorState,
                        refreshedAtState
                    )
                },
                modifier = Modifier.width(160.dp)
            )
        }
    }
}
