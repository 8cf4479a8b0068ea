/*
 * Renders a lazy-list item for a failed person load. When isPortalDisabled accepts the error it
 * shows a fixed title and hint with no action. Otherwise it shows a failure title that includes
 * the error text, plus a retry button. The state holders passed in go unchanged to
 * personDetailScreenLoad, so a retry writes its progress and results into the same refreshing,
 * user, error and loaded states the screen reads.
 */
package com.milevo.admin.ui.screen

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.milevo.admin.R
import com.milevo.admin.data.PanelError
import com.milevo.admin.data.PanelResult
import com.milevo.admin.data.dto.PortalUserView
import com.milevo.admin.ui.asText
import com.milevo.admin.ui.components.EmptyState
import com.milevo.admin.ui.components.PrimaryButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Retry re-runs personDetailScreenLoad for this user.
@Composable
internal fun LazyItemScope.LoadErrorItem(
    loadError: PanelError,
    context: Context,
    scope: CoroutineScope,
    loadUsers: suspend () -> PanelResult<List<PortalUserView>>,
    uid: Long,
    refreshingState: MutableState<Boolean>,
    userState: MutableState<PortalUserView?>,
    loadErrorState: MutableState<PanelError?>,
    loadedState: MutableState<Boolean>,
) {
    // Only the else branch supplies an action, so a portal-disabled error never gets a retry
    // button.
    if (isPortalDisabled(loadError)) {
        EmptyState(
            title = stringResource(R.string.pu_portal_disabled),
            hint = stringResource(R.string.pu_portal_disabled_hint),
        )
    } else {
        // The click lambda is remembered against scope, loadUsers and uid, so it is rebuilt only
        // when one of those three changes.
        EmptyState(
            title = stringResource(R.string.pu_detail_load_failed, loadError.asText(context)),
            action = {
                PrimaryButton(
                    text = stringResource(R.string.ov_retry),
                    onClick = remember(scope, loadUsers, uid) { {
                        // The load is suspend and onClick is not, so it runs in the given scope.
                        scope.launch {
                            personDetailScreenLoad(refreshingState, loadUsers, userState, loadErrorState, loadedState, uid)
                        }
                    } },
                )
            },
        )
    }
}
