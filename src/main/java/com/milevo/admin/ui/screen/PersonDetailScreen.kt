/*
 * Shows one portal user and lets a session that is not read-only edit it. PersonDetailScreen
 * remembers every piece of state as a MutableState and hands those states to top-level helpers.
 * Loading runs from LaunchedEffect or the refresh text through personDetailLoadUsers to
 * personDetailScreenLoad, which fetches the full user list and writes the user, error, loaded and
 * refreshing flags. Each edit starts in a dialog: its submit helper checks the input, closes the
 * dialog and launches runOp, which holds opBusyState, reports the outcome and reloads. Key reset
 * skips runOp and hands a KeyReceipt onward instead of reloading.
 */
package com.milevo.admin.ui.screen

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milevo.admin.R
import com.milevo.admin.data.PanelError
import com.milevo.admin.data.PanelResult
import com.milevo.admin.data.dto.PortalUserView
import com.milevo.admin.ui.AppSession
import com.milevo.admin.ui.asText
import com.milevo.admin.ui.components.AsterCard
import com.milevo.admin.ui.components.DeepCard
import com.milevo.admin.ui.components.EmptyState
import com.milevo.admin.ui.components.InfoRow
import com.milevo.admin.ui.components.OutlineButton
import com.milevo.admin.ui.components.PillKind
import com.milevo.admin.ui.components.ScreenTopBar
import com.milevo.admin.ui.components.SectionTitle
import com.milevo.admin.ui.components.StatusPill
import com.milevo.admin.ui.components.rememberDelayedLoading
import com.milevo.admin.ui.formatCount
import com.milevo.admin.ui.friendlyTimeText
import com.milevo.admin.ui.theme.Danger
import com.milevo.admin.ui.theme.DangerBg
import com.milevo.admin.ui.theme.OnDeepLabel
import com.milevo.admin.ui.theme.Paper
import com.milevo.admin.ui.theme.Secondary
import com.milevo.admin.ui.theme.Teal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/*
 * 门户用户详情：姓名、密钥前缀、用量与额度限流；可改名、改额度、改限流、启停、重置密钥、删除，
 * 模型白名单在单独页面编辑。没有单查接口：取整张用户表再按 uid 挑出本人。
 */

/**
 * 门户用户详情页。
 *
 * [loadDetail] 返回全部用户，本页按 [uid] 取出；[ops] 执行各项修改，成功后重新加载。
 * 重置密钥成功后把一次性回执交给 [onViewKeyReceipt]；删除成功后 [onBack]。
 */
@Composable
fun PersonDetailScreen(
    session: AppSession,
    loadDetail: suspend () -> PanelResult<List<PortalUserView>>,
    ops: PersonOps,
    uid: Long,
    onBack: () -> Unit,
    onOpenAllowlist: (Long) -> Unit,
    onViewKeyReceipt: (KeyReceipt) -> Unit,
    showMessage: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Captured once so the non-composable helpers can call getString and asText with it from click
    // handlers and coroutines.
    val context = LocalContext.current
    // Tied to this composition, so leaving the screen cancels refreshes and operations launched
    // here; their finally blocks still clear the flags they set.
    val scope = rememberCoroutineScope()
    // Local alias that every helper receives under the name loadUsers.
    val loadUsers = loadDetail
    // The session keeps the last loaded list, so a user opened from the list shows at once while
    // the fresh load runs.
    val userState = remember { mutableStateOf(session.portalUsers?.firstOrNull { it.uid == uid }) }
    // Holds the last load failure and is cleared only by a successful load, so it stays until the
    // next Ok.
    val loadErrorState = remember { mutableStateOf<PanelError?>(null) }
    // Set to true once the first load returns either result, and nothing here sets it back; when
    // user is null it tells still loading apart from not found.
    val loadedState = remember { mutableStateOf(false) }
    // True while any load runs, including the reload inside runOp; it greys out the refresh text
    // and blocks taps on it.
    val refreshingState = remember { mutableStateOf(false) }
    // Guard shared by runOp and confirmResetKey so only one change is in flight at a time; it also
    // disables the reset card and is passed to the actions item.
    val opBusyState = remember { mutableStateOf(false) }
    // Each confirm flag opens its PersonConfirmDialog below. The reset flag is set by the reset
    // card, and the disable and delete flags are passed to PersonActionsItem.
    val confirmDisableState = remember { mutableStateOf(false) }
    val confirmDeleteState = remember { mutableStateOf(false) }
    val confirmResetState = remember { mutableStateOf(false) }
    // One-field dialogs (rename, budget) and the two-field limits dialog; the error line is shared
    // because only one dialog is open at a time.
    val renameOpenState = remember { mutableStateOf(false) }
    val nameInputState = remember { mutableStateOf("") }
    val budgetOpenState = remember { mutableStateOf(false) }
    val budgetInputState = remember { mutableStateOf("") }
    val limitsOpenState = remember { mutableStateOf(false) }
    val rpmInputState = remember { mutableStateOf("") }
    val concurrentInputState = remember { mutableStateOf("") }
    // Cleared each time a dialog opens and filled by the submit helpers when a check fails, so an
    // old message never shows in a newly opened dialog.
    val inputErrorState = remember { mutableStateOf<String?>(null) }
    // Reading the values here subscribes the composition to them, so any write from a helper
    // recomposes the screen.
    val user = userState.value
    val loadError = loadErrorState.value
    val opBusy = opBusyState.value
    // A read-only key can look but not change anything.
    val interactive = !session.readOnlyMode
    // Fed with "no user and no load returned yet". When the session already holds a cached user,
    // this condition is false from the start.
    val showLoading = rememberDelayedLoading(user == null && !loadedState.value)

    // Keyed on uid, so a new uid cancels the running load and starts another. The remembered
    // states have no key and keep their old values until that load writes them.
    LaunchedEffect(uid) {
        personDetailLoadUsers(refreshingState, loadUsers, userState, loadErrorState, loadedState, uid)
    }

    // The Paper background fills the whole screen behind the top bar and the list.
    Column(modifier = modifier.fillMaxSize().background(Paper)) {
        ScreenTopBar(title = stringResource(R.string.pu_detail_title), onBack = onBack) {
            // While true, the text turns grey and ignores taps, which keeps a second refresh from
            // starting over a running one.
            val refreshing = refreshingState.value
            Text(
                text = stringResource(R.string.cat_refresh),
                modifier = Modifier
                    .clickable(enabled = !refreshing) {
                        // Launches in the screen scope and returns at once; the load sets and
                        // clears refreshingState itself.
                        refreshPerson(scope, refreshingState, loadUsers, userState, loadErrorState, loadedState, uid)
                    }
                    .padding(6.dp),
                color = if (refreshing) Secondary else Teal,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // weight(1f) lets the list take the height left under the top bar inside the Column.
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // With no user, the order of the cases matters: an error wins over loading, and not
            // found shows only after a load returned Ok without this uid. For example, a first
            // load that fails with nothing cached shows the error item, which receives the load
            // inputs. A load that succeeds with a list lacking the uid sets loaded to true and
            // leaves user null, so the not-found state with a back button shows.
            if (user == null) {
                when {
                    loadError != null -> item {
                        LoadErrorItem(loadError, context, scope, loadUsers, uid, refreshingState, userState, loadErrorState, loadedState)
                    }
                    !loadedState.value -> item {
                        // The item exists while loading even when showLoading hides its text.
                        if (showLoading) EmptyState(stringResource(R.string.pu_detail_loading))
                    }
                    else -> item {
                        EmptyState(
                            stringResource(R.string.pu_not_found),
                            hint = stringResource(R.string.pu_not_found_hint),
                            action = { OutlineButton(stringResource(R.string.pu_detail_back), onBack) },
                        )
                    }
                }
            } else {
                // A failed refresh keeps the user shown, with the error above it.
                if (loadError != null) {
                    // Called with the item scope as receiver, which PersonDetailLoadErrorItem
                    // requires.
                    item { PersonDetailLoadErrorItem(loadError, context) }
                }
                item {
                    // onRename is null in read-only mode, which hides the edit link in
                    // PersonHeader.
                    PersonHeader(
                        user = user,
                        onRename = if (interactive) {
                            {
                                // Prefills the current name and clears any leftover error before
                                // opening, since the error line is shared by all dialogs.
                                nameInputState.value = user.name
                                inputErrorState.value = null
                                renameOpenState.value = true
                            }
                        } else null,
                    )
                }
                // The usage card has no actions, so it looks the same in read-only mode.
                item { PersonUsageCard(user) }
                item {
                    // The models callback is not gated by interactive, so a read-only session can
                    // still open the allowlist page.
                    PersonLimitsCard(
                        user = user,
                        onEditBudget = if (interactive) {
                            {
                                // A budget of 0 or below opens the dialog with an empty field
                                // instead of a number. Example: budget 0.0 gives an empty field,
                                // and budget 12.5 gives formatCredit(12.5).
                                budgetInputState.value = if (user.budget > 0.0) formatCredit(user.budget) else ""
                                inputErrorState.value = null
                                budgetOpenState.value = true
                            }
                        } else null,
                        onEditLimits = if (interactive) {
                            {
                                // Prefills the raw ints, so a limit of 0, which the card shows as
                                // unlimited, appears here as "0".
                                rpmInputState.value = user.rpmLimit.toString()
                                concurrentInputState.value = user.maxConcurrent.toString()
                                inputErrorState.value = null
                                limitsOpenState.value = true
                            }
                        } else null,
                        onOpenModels = { onOpenAllowlist(uid) },
                    )
                }
                // The reset card and the enable and delete actions are left out for a read-only
                // session, so this screen never sets their confirm flags then.
                if (interactive) {
                    item {
                        // While an operation runs, the card gets no click handler, so no second
                        // reset confirm can open.
                        PersonResetKeyCard(enabled = !opBusy, onReset = { confirmResetState.value = true })
                    }
                    item {
                        PersonActionsItem(
                            user, opBusy, scope, showMessage, loadUsers, uid, context, ops,
                            confirmDisableState, opBusyState, refreshingState, userState, loadErrorState,
                            loadedState, confirmDeleteState,
                        )
                    }
                }
            }
        }
    }

    // The dialogs sit after the Column so they draw over the screen. Each appears only while its
    // open flag is true, and dismissing only clears that flag, leaving the typed text in the input
    // state.
    if (renameOpenState.value) {
        PersonFieldDialog(
            title = stringResource(R.string.pu_dialog_rename_title),
            fields = listOf(stringResource(R.string.pu_name_hint) to nameInputState),
            error = inputErrorState.value,
            onDismiss = { renameOpenState.value = false },
            onConfirm = {
                submitRename(renameOpenState, nameInputState, context, inputErrorState, scope, ops, uid, opBusyState, showMessage, refreshingState, loadUsers, userState, loadErrorState, loadedState)
            },
        )
    }
    if (budgetOpenState.value) {
        // number = true only changes the keyboard type; submitBudget still parses and checks the
        // text.
        PersonFieldDialog(
            title = stringResource(R.string.pu_dialog_budget_title),
            fields = listOf(stringResource(R.string.pu_field_budget) to budgetInputState),
            error = inputErrorState.value,
            number = true,
            onDismiss = { budgetOpenState.value = false },
            onConfirm = {
                submitBudget(budgetOpenState, budgetInputState, context, inputErrorState, scope, ops, uid, opBusyState, showMessage, refreshingState, loadUsers, userState, loadErrorState, loadedState)
            },
        )
    }
    if (limitsOpenState.value) {
        // Both fields share one dialog and one save button, and submitLimits needs both to parse
        // before anything is sent.
        PersonFieldDialog(
            title = stringResource(R.string.pu_dialog_limits_title),
            fields = listOf(
                stringResource(R.string.pu_field_rpm) to rpmInputState,
                stringResource(R.string.pu_field_concurrent) to concurrentInputState,
            ),
            error = inputErrorState.value,
            number = true,
            onDismiss = { limitsOpenState.value = false },
            onConfirm = {
                submitLimits(limitsOpenState, rpmInputState, concurrentInputState, context, inputErrorState, scope, ops, uid, opBusyState, showMessage, refreshingState, loadUsers, userState, loadErrorState, loadedState)
            },
        )
    }
    // Confirming closes this dialog inside confirmResetKey before the call starts.
    if (confirmResetState.value) {
        PersonConfirmDialog(
            title = stringResource(R.string.pu_confirm_reset_title),
            message = stringResource(R.string.pu_confirm_reset_message),
            confirmLabel = stringResource(R.string.pu_confirm_reset_action),
            onDismiss = { confirmResetState.value = false },
            onConfirm = {
                confirmResetKey(confirmResetState, opBusyState, scope, ops, uid, onViewKeyReceipt, showMessage, userState, context)
            },
        )
    }
    if (confirmDisableState.value) {
        PersonConfirmDialog(
            title = stringResource(R.string.pu_confirm_disable_title),
            message = stringResource(R.string.pu_confirm_disable_message),
            confirmLabel = stringResource(R.string.pu_confirm_disable_action),
            onDismiss = { confirmDisableState.value = false },
            onConfirm = {
                confirmDisable(confirmDisableState, scope, context, ops, uid, opBusyState, showMessage, refreshingState, loadUsers, userState, loadErrorState, loadedState)
            },
        )
    }
    // onBack is passed down only to the delete path; no other dialog receives it.
    if (confirmDeleteState.value) {
        PersonConfirmDialog(
            title = stringResource(R.string.pu_confirm_delete_title),
            message = stringResource(R.string.pu_confirm_delete_message),
            confirmLabel = stringResource(R.string.pu_confirm_delete_action),
            onDismiss = { confirmDeleteState.value = false },
            onConfirm = {
                confirmDelete(confirmDeleteState, scope, context, onBack, ops, uid, opBusyState, showMessage, refreshingState, loadUsers, userState, loadErrorState, loadedState)
            },
        )
    }
}

/**
 * Fetches the whole user list and picks this uid from it. A list without the uid leaves the user
 * null, which the screen shows as not found.
 */
internal suspend fun personDetailScreenLoad(
    refreshingState: MutableState<Boolean>,
    loadUsers: suspend () -> PanelResult<List<PortalUserView>>,
    userState: MutableState<PortalUserView?>,
    loadErrorState: MutableState<PanelError?>,
    loadedState: MutableState<Boolean>,
    uid: Long,
) {
    // Set before the fetch and reset in finally, so a thrown exception or a cancellation still
    // re-enables the refresh text.
    refreshingState.value = true
    try {
        when (val result = loadUsers()) {
            is PanelResult.Ok -> {
                // An Ok list replaces the shown user even when one is already shown, so a user
                // missing from a fresh list turns the screen into not found. Example: uid 7 with a
                // list holding uids 3 and 9 gives null.
                userState.value = result.value.firstOrNull { it.uid == uid }
                loadErrorState.value = null
            }
            // A failed load keeps the user already shown.
            is PanelResult.Err -> loadErrorState.value = result.error
        }
        // Reached after either branch, but not when loadUsers throws. A throw before any result
        // has arrived leaves loaded false.
        loadedState.value = true
    } finally {
        refreshingState.value = false
    }
}

/**
 * Suspends until the load finishes, passing every argument through to personDetailScreenLoad in
 * the same order.
 */
private suspend fun personDetailLoadUsers(
    refreshingState: MutableState<Boolean>,
    loadUsers: suspend () -> PanelResult<List<PortalUserView>>,
    userState: MutableState<PortalUserView?>,
    loadErrorState: MutableState<PanelError?>,
    loadedState: MutableState<Boolean>,
    uid: Long,
) {
    personDetailScreenLoad(refreshingState, loadUsers, userState, loadErrorState, loadedState, uid)
}

/**
 * Refresh handler: arguments follow the same order personDetailLoadUsers takes, ending with uid.
 */
private fun refreshPerson(
    scope: CoroutineScope,
    refreshingState: MutableState<Boolean>,
    loadUsers: suspend () -> PanelResult<List<PortalUserView>>,
    userState: MutableState<PortalUserView?>,
    loadErrorState: MutableState<PanelError?>,
    loadedState: MutableState<Boolean>,
    uid: Long,
) {
    // The launch is not awaited and nothing here stops overlapping calls; only the disabled
    // refresh text prevents them.
    scope.launch { personDetailLoadUsers(refreshingState, loadUsers, userState, loadErrorState, loadedState, uid) }
}

/**
 * Runs one change on the person while [opBusyState] guards against overlapping ones. Success
 * shows [successMessage], then reloads the person when [reload] is set and calls [onSuccess];
 * failure shows the error and changes nothing.
 */
internal suspend fun runOp(
    opBusyState: MutableState<Boolean>,
    showMessage: (String) -> Unit,
    refreshingState: MutableState<Boolean>,
    loadUsers: suspend () -> PanelResult<List<PortalUserView>>,
    userState: MutableState<PortalUserView?>,
    loadErrorState: MutableState<PanelError?>,
    loadedState: MutableState<Boolean>,
    uid: Long,
    context: Context,
    successMessage: String,
    reload: Boolean = true,
    onSuccess: () -> Unit = {},
    op: suspend () -> PanelResult<*>,
) {
    // The check and the set both happen before the first suspension. A second call while one is in
    // flight returns with no message and no reload, even though its dialog has already closed.
    if (opBusyState.value) return
    opBusyState.value = true
    try {
        // The Ok payload is ignored; only success or failure matters here.
        when (val result = op()) {
            is PanelResult.Ok -> {
                // The message shows first, then the reload runs while opBusyState is still true,
                // so the actions stay disabled until fresh data arrives. A failed reload goes to
                // loadErrorState and appears as the banner, not as a message.
                showMessage(successMessage)
                if (reload) {
                    personDetailScreenLoad(refreshingState, loadUsers, userState, loadErrorState, loadedState, uid)
                }
                // Runs after the reload, or right after the message when reload is false.
                onSuccess()
            }
            is PanelResult.Err -> showMessage(context.getString(R.string.pu_op_failed, result.error.asText(context)))
        }
    } finally {
        // Cleared in finally, so a throw or a cancellation in op or in the reload cannot leave the
        // screen stuck busy.
        opBusyState.value = false
    }
}

/** Rename: a blank name stays in the dialog with an error; otherwise the dialog closes and the name is saved. */
private fun submitRename(
    openState: MutableState<Boolean>,
    inputState: MutableState<String>,
    context: Context,
    errorState: MutableState<String?>,
    scope: CoroutineScope,
    ops: PersonOps,
    uid: Long,
    opBusyState: MutableState<Boolean>,
    showMessage: (String) -> Unit,
    refreshingState: MutableState<Boolean>,
    loadUsers: suspend () -> PanelResult<List<PortalUserView>>,
    userState: MutableState<PortalUserView?>,
    loadErrorState: MutableState<PanelError?>,
    loadedState: MutableState<Boolean>,
) {
    // The name is trimmed before the check and before saving. Example: "  ops  " saves as "ops",
    // while "   " becomes empty and keeps the dialog open with the required-name error.
    val name = inputState.value.trim()
    if (name.isEmpty()) {
        errorState.value = context.getString(R.string.pu_crt_name_required)
        return
    }
    // Closed before launching, so the dialog is gone while the call runs. A failure is only
    // reported as a message, and reopening refills the field from the current name.
    openState.value = false
    scope.launch {
        // Uses the default reload and an empty onSuccess, so the fresh user list is fetched after
        // a successful rename.
        runOp(opBusyState, showMessage, refreshingState, loadUsers, userState, loadErrorState, loadedState, uid, context, context.getString(R.string.pu_op_renamed)) {
            ops.rename(uid, name)
        }
    }
}

/** Budget: anything but a number of 0 or more shows pu_invalid_budget in the dialog. */
private fun submitBudget(
    openState: MutableState<Boolean>,
    inputState: MutableState<String>,
    context: Context,
    errorState: MutableState<String?>,
    scope: CoroutineScope,
    ops: PersonOps,
    uid: Long,
    opBusyState: MutableState<Boolean>,
    showMessage: (String) -> Unit,
    refreshingState: MutableState<Boolean>,
    loadUsers: suspend () -> PanelResult<List<PortalUserView>>,
    userState: MutableState<PortalUserView?>,
    loadErrorState: MutableState<PanelError?>,
    loadedState: MutableState<Boolean>,
) {
    val budget = inputState.value.trim().toDoubleOrNull()
    if (budget == null || budget < 0.0 || budget.isNaN() || budget.isInfinite()) {
        errorState.value = context.getString(R.string.pu_invalid_budget)
        return
    }
    // Same close-then-launch order as rename.
    openState.value = false
    scope.launch {
        runOp(opBusyState, showMessage, refreshingState, loadUsers, userState, loadErrorState, loadedState, uid, context, context.getString(R.string.pu_op_budget)) {
            ops.updateBudget(uid, budget)
        }
    }
}

/** Limits: both fields must be whole numbers of 0 or more, else pu_invalid_limits. */
private fun submitLimits(
    openState: MutableState<Boolean>,
    rpmState: MutableState<String>,
    concurrentState: MutableState<String>,
    context: Context,
    errorState: MutableState<String?>,
    scope: CoroutineScope,
    ops: PersonOps,
    uid: Long,
    opBusyState: MutableState<Boolean>,
    showMessage: (String) -> Unit,
    refreshingState: MutableState<Boolean>,
    loadUsers: suspend () -> PanelResult<List<PortalUserView>>,
    userState: MutableState<PortalUserView?>,
    loadErrorState: MutableState<PanelError?>,
    loadedState: MutableState<Boolean>,
) {
    // Only whole numbers parse: "1.5" and anything above Int.MAX_VALUE give null and fail.
    // Example: rpm "60" and concurrent "0" are sent as 60 and 0, and the card then shows
    // concurrency as unlimited because it displays 0 that way.
    val rpm = rpmState.value.trim().toIntOrNull()
    val concurrent = concurrentState.value.trim().toIntOrNull()
    // One shared error covers both fields; the message does not say which field failed.
    if (rpm == null || concurrent == null || rpm < 0 || concurrent < 0) {
        errorState.value = context.getString(R.string.pu_invalid_limits)
        return
    }
    openState.value = false
    scope.launch {
        runOp(opBusyState, showMessage, refreshingState, loadUsers, userState, loadErrorState, loadedState, uid, context, context.getString(R.string.pu_op_limits)) {
            ops.updateLimits(uid, rpm, concurrent)
        }
    }
}

/** Reset key: on success the new plaintext key goes to the one-time receipt. */
private fun confirmResetKey(
    confirmState: MutableState<Boolean>,
    opBusyState: MutableState<Boolean>,
    scope: CoroutineScope,
    ops: PersonOps,
    uid: Long,
    onViewKeyReceipt: (KeyReceipt) -> Unit,
    showMessage: (String) -> Unit,
    userState: MutableState<PortalUserView?>,
    context: Context,
) {
    // Closed before the busy check, so a tap while busy only dismisses the dialog.
    confirmState.value = false
    // Same guard as runOp, written out here because the Ok value is needed for the receipt, and
    // this path has no reload and no success message.
    if (opBusyState.value) return
    opBusyState.value = true
    scope.launch {
        try {
            // On Ok, the receipt takes the name from the user currently shown and the key from the
            // result, and each falls back to empty text when null. The screen itself is not
            // reloaded.
            when (val result = ops.resetKey(uid)) {
                is PanelResult.Ok -> onViewKeyReceipt(
                    KeyReceipt(
                        subjectName = userState.value?.name.orEmpty(),
                        plaintextKey = result.value?.key.orEmpty(),
                        isReset = true,
                        subjectUid = uid,
                    ),
                )
                is PanelResult.Err -> showMessage(context.getString(R.string.pu_op_failed, result.error.asText(context)))
            }
        } finally {
            // Cleared in finally, after onViewKeyReceipt has returned.
            opBusyState.value = false
        }
    }
}

/** Disable confirm: closes the dialog, then disables. */
private fun confirmDisable(
    confirmState: MutableState<Boolean>,
    scope: CoroutineScope,
    context: Context,
    ops: PersonOps,
    uid: Long,
    opBusyState: MutableState<Boolean>,
    showMessage: (String) -> Unit,
    refreshingState: MutableState<Boolean>,
    loadUsers: suspend () -> PanelResult<List<PortalUserView>>,
    userState: MutableState<PortalUserView?>,
    loadErrorState: MutableState<PanelError?>,
    loadedState: MutableState<Boolean>,
) {
    // The dialog closes before runDisabledOp is launched, which receives the busy flag and the
    // load inputs.
    confirmState.value = false
    scope.launch {
        runDisabledOp(context, ops, uid, opBusyState, showMessage, refreshingState, loadUsers, userState, loadErrorState, loadedState)
    }
}

/** Delete confirm: closes the dialog, then deletes and leaves the screen on success. */
private fun confirmDelete(
    confirmState: MutableState<Boolean>,
    scope: CoroutineScope,
    context: Context,
    onBack: () -> Unit,
    ops: PersonOps,
    uid: Long,
    opBusyState: MutableState<Boolean>,
    showMessage: (String) -> Unit,
    refreshingState: MutableState<Boolean>,
    loadUsers: suspend () -> PanelResult<List<PortalUserView>>,
    userState: MutableState<PortalUserView?>,
    loadErrorState: MutableState<PanelError?>,
    loadedState: MutableState<Boolean>,
) {
    // The dialog closes before runDeleteOp is launched; onBack goes down with the busy flag and
    // the load inputs.
    confirmState.value = false
    scope.launch {
        runDeleteOp(context, onBack, ops, uid, opBusyState, showMessage, refreshingState, loadUsers, userState, loadErrorState, loadedState)
    }
}

/**
 * The LazyItemScope receiver means this is called only inside a lazy list item.
 */
@Composable
private fun LazyItemScope.PersonDetailLoadErrorItem(loadError: PanelError, context: Context) {
    // The error's text fills the placeholder of the load-failed string.
    PersonErrorBanner(
        stringResource(R.string.pu_detail_load_failed, loadError.asText(context)),
    )
    // Adds a gap inside the item, and the list's 12.dp spacing still follows, so the header sits
    // 26.dp below the banner.
    Spacer(Modifier.height(14.dp))
}

/** 红底错误条。 */
@Composable
internal fun PersonErrorBanner(text: String) {
    // clip comes before background so the red fill has rounded corners, and padding comes after
    // background so the fill extends under it.
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(DangerBg)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        color = Danger,
        fontSize = 12.sp,
        lineHeight = 18.sp,
    )
}

/** 深色头卡：姓名（可改名）+ 状态 + 密钥前缀。 */
@Composable
private fun PersonHeader(user: PortalUserView, onRename: (() -> Unit)?) {
    DeepCard {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Blank names show a dash, and weight(1f) lets the name take the free width and
                // push the pill to the row's end.
                Text(
                    text = user.name.ifBlank { "—" },
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
                // A disabled user gets the danger pill and an active one the dark pill.
                StatusPill(
                    text = stringResource(if (user.disabled) R.string.pu_status_disabled else R.string.pu_status_active),
                    kind = if (user.disabled) PillKind.Danger else PillKind.Dark,
                )
            }
            Spacer(Modifier.height(10.dp))
            Text(stringResource(R.string.pu_detail_key_prefix), color = OnDeepLabel, fontSize = 11.sp)
            Spacer(Modifier.height(4.dp))
            // The ellipsis is always appended, even to the dash. Example: prefix "ab12" shows
            // "ab12…", and a blank prefix shows "—…".
            Text(
                text = user.keyPrefix.ifBlank { "—" } + "…",
                color = Color.White,
                fontSize = 14.sp,
                fontFamily = FontFamily.Monospace,
            )
            // Present only when the screen passed a rename callback, that is, outside read-only
            // mode.
            if (onRename != null) {
                Spacer(Modifier.height(10.dp))
                Text(
                    text = stringResource(R.string.pu_detail_edit),
                    modifier = Modifier.clickable(onClick = onRename).padding(vertical = 4.dp),
                    color = OnDeepLabel,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/** 使用情况：已用 / 总额度 / 请求数 / 失败 / 创建与最近使用时间。 */
@Composable
private fun PersonUsageCard(user: PortalUserView) {
    SectionTitle(stringResource(R.string.pu_detail_section_usage))
    Spacer(Modifier.height(8.dp))
    AsterCard {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Used credit goes through formatCredit, and the total goes through budgetText, the
            // same text the limits card shows for the budget.
            InfoRow(stringResource(R.string.pu_detail_used), formatCredit(user.usedCredit))
            InfoRow(stringResource(R.string.pu_detail_credit_total), budgetText(user))
            InfoRow(stringResource(R.string.pu_detail_requests), formatCount(user.requests))
            InfoRow(stringResource(R.string.pu_detail_failed), formatCount(user.failed))
            // friendlyTimeText may return null, and those rows show a dash.
            InfoRow(stringResource(R.string.pu_detail_created), user.createdAt.friendlyTimeText() ?: "—")
            InfoRow(stringResource(R.string.pu_detail_last_used), user.lastUsed.friendlyTimeText() ?: "—")
        }
    }
}

/** 额度与限流：每行可点开对应的修改；模型行进入白名单页。 */
@Composable
private fun PersonLimitsCard(
    user: PortalUserView,
    onEditBudget: (() -> Unit)?,
    onEditLimits: (() -> Unit)?,
    onOpenModels: () -> Unit,
) {
    // Read once and shared by the rpm and concurrency rows.
    val unlimited = stringResource(R.string.pu_value_unlimited)
    SectionTitle(stringResource(R.string.pu_detail_section_limits))
    Spacer(Modifier.height(8.dp))
    AsterCard {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
            // With a null onEditBudget the row is not clickable but keeps its padding, so row
            // heights match.
            InfoRow(
                stringResource(R.string.pu_field_budget),
                budgetText(user),
                modifier = Modifier.rowClick(onEditBudget),
            )
            // A value of 0 or below counts as unlimited. Example: rpmLimit 60 shows pu_value_rpm
            // formatted with 60, and rpmLimit 0 shows the unlimited text.
            InfoRow(
                stringResource(R.string.pu_field_rpm),
                if (user.rpmLimit > 0) stringResource(R.string.pu_value_rpm, user.rpmLimit) else unlimited,
                modifier = Modifier.rowClick(onEditLimits),
            )
            // Opens the same limits dialog as the rpm row, because that dialog edits both values
            // together.
            InfoRow(
                stringResource(R.string.pu_field_concurrent),
                if (user.maxConcurrent > 0) stringResource(R.string.pu_value_concurrent, user.maxConcurrent) else unlimited,
                modifier = Modifier.rowClick(onEditLimits),
            )
            // An empty list shows the all-models text, otherwise the count is shown. Example: 3
            // models show pu_models_selected with 3.
            InfoRow(
                stringResource(R.string.pu_field_models),
                if (user.models.isEmpty()) {
                    stringResource(R.string.pu_models_all)
                } else {
                    stringResource(R.string.pu_models_selected, user.models.size)
                },
                modifier = Modifier.rowClick(onOpenModels),
                color = Teal,
            )
        }
    }
}

/** 一行可点时整行可点，并留出上下间距。 */
private fun Modifier.rowClick(onClick: (() -> Unit)?): Modifier =
    (if (onClick != null) clickable(onClick = onClick) else this).padding(vertical = 12.dp)

/** 总额度：不限额时为 pu_budget_unlimited，否则为格式化后的额度。 */
@Composable
private fun budgetText(user: PortalUserView): String =
    when (val b = budgetDisplay(user.remaining, user.budget)) {
        // budgetDisplay decides from remaining and budget whether the total reads as unlimited. In
        // the other case only its total text is shown, not the remaining amount.
        PersonBudgetDisplay.Unlimited -> stringResource(R.string.pu_budget_unlimited)
        is PersonBudgetDisplay.Remaining -> b.total
    }

/** 重置密钥卡：说明 + 点击（确认后）重置。 */
@Composable
private fun PersonResetKeyCard(enabled: Boolean, onReset: () -> Unit) {
    // A null onClick leaves the card inert while an operation is busy.
    AsterCard(onClick = if (enabled) onReset else null) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Text(stringResource(R.string.pu_detail_reset), color = Teal, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(stringResource(R.string.pu_detail_reset_desc), color = Secondary, fontSize = 12.sp)
        }
    }
}

/** 启停 + 删除两个按钮；[enabled] 为假时点击无效。 */
@Composable
internal fun PersonActions(
    disabled: Boolean,
    enabled: Boolean,
    onToggleDisabled: () -> Unit,
    onDelete: () -> Unit,
) {
    // The buttons stay tappable when not enabled: the taps are dropped inside the lambdas, and the
    // grey colour shows the state.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The label follows the current state, so a disabled user gets the enable action.
        OutlineButton(
            text = stringResource(if (disabled) R.string.pu_action_enable else R.string.pu_action_disable),
            onClick = { if (enabled) onToggleDisabled() },
            contentColor = if (enabled) Teal else Secondary,
        )
        OutlineButton(
            text = stringResource(R.string.pu_action_delete),
            onClick = { if (enabled) onDelete() },
            contentColor = if (enabled) Danger else Secondary,
        )
    }
}

/** 输入对话框：一到两个输入框，错误行显示在输入框下方。 */
@Composable
private fun PersonFieldDialog(
    title: String,
    fields: List<Pair<String, MutableState<String>>>,
    error: String?,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    number: Boolean = false,
) {
    // Save only calls onConfirm, and the submit helper decides whether to close, so a failed check
    // keeps the dialog open with its error.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text(stringResource(R.string.pu_save), color = Teal) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.pu_cancel), color = Secondary) } },
        title = { Text(title, fontSize = 16.sp, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each field writes straight into the caller's state, which the submit helper then
                // reads; the fields appear in list order.
                fields.forEach { (label, state) ->
                    OutlinedTextField(
                        value = state.value,
                        onValueChange = { state.value = it },
                        label = { Text(label) },
                        singleLine = true,
                        keyboardOptions = if (number) KeyboardOptions(keyboardType = KeyboardType.Decimal) else KeyboardOptions.Default,
                    )
                }
                // A single error line sits under all the fields.
                if (error != null) {
                    Text(error, color = Danger, fontSize = 12.sp)
                }
            }
        },
    )
}

/** 确认对话框：确认键为危险色。 */
@Composable
private fun PersonConfirmDialog(
    title: String,
    message: String,
    confirmLabel: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Tapping outside runs onDismiss just like Cancel, so nothing changes unless the confirm
    // button is pressed.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { ConfirmDialogLabel(confirmLabel) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.pu_cancel), color = Secondary) } },
        title = { Text(title, fontSize = 16.sp, fontWeight = FontWeight.Bold) },
        text = { Text(message, fontSize = 13.sp, lineHeight = 19.sp) },
    )
}
