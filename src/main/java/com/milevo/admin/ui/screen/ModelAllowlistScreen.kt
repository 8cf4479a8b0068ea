/*
 * Edits which models one portal user may use: a switch chooses unrestricted access, saved as an
 * empty list, or an explicit list picked from the shared model catalog. The composable keeps all
 * state in remembered MutableStates and sends Refresh and Save actions through an unlimited
 * Channel. A loop drains that channel while the screen is at least STARTED, running loadUser,
 * refreshCatalog and performSave, which write back to those states. The user's stored models seed
 * the selection once. buildAllowlistGroups turns the catalog into channel groups, and selected ids
 * missing from the catalog are listed separately so they can still be seen and unticked.
 */
package com.milevo.admin.ui.screen

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.milevo.admin.R
import com.milevo.admin.data.PanelError
import com.milevo.admin.data.PanelResult
import com.milevo.admin.data.dto.ChannelRegistry
import com.milevo.admin.data.dto.ModelCatalogEntry
import com.milevo.admin.data.dto.ModelCatalogResponse
import com.milevo.admin.data.dto.PortalUserOpResponse
import com.milevo.admin.data.dto.PortalUserView
import com.milevo.admin.data.dto.bareModelName
import com.milevo.admin.data.dto.domainPrefix
import com.milevo.admin.ui.AppSession
import com.milevo.admin.ui.asText
import com.milevo.admin.ui.components.AsterCard
import com.milevo.admin.ui.components.AsterEmptyBlock
import com.milevo.admin.ui.components.AsterErrorBlock
import com.milevo.admin.ui.components.AsterLoadingBlock
import com.milevo.admin.ui.components.ScreenTopBar
import com.milevo.admin.ui.components.rememberDelayedLoading
import com.milevo.admin.ui.theme.amber
import com.milevo.admin.ui.theme.amberBg
import com.milevo.admin.ui.theme.ink
import com.milevo.admin.ui.theme.paper
import com.milevo.admin.ui.theme.secondary
import com.milevo.admin.ui.theme.teal
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/** `"other"` bucket id for channel-less entries (never a real channel prefix). */
private const val WHITELIST_OTHER_KEY = "__other__"

/**
 * Every id that is compared with the selection, toggled or submitted goes through this one helper,
 * so catalog ids, selection keys and submitted names all share the form that bareModelName
 * returns.
 */
internal fun stripChannelPrefix(modelId: String, ): String {
    return bareModelName(modelId)
}

/**
 * Decide what to submit. Unrestricted always wins (no model list); otherwise we
 * send the normalized (prefix-stripped, de-duplicated) explicit set, which must
 * be non-empty.
 */
internal fun allowlistSubmission(unrestricted: Boolean, selected: Set<String>, ): AllowlistSubmission {
  // Returning before the selection is read means a selection left over while the switch is on is
  // ignored here but stays in state, so turning the switch off again restores it.
  if (unrestricted) return AllowlistSubmission.Unrestricted
  // Blanks are filtered after stripping, so an id that strips to blank does not count towards the
  // non-empty rule. distinct merges ids that strip to the same name, and the result keeps the
  // set's iteration order.
  val normalized =
    selected
      .map { stripChannelPrefix(it) }
      .filter { it.isNotBlank() }
      .distinct()
  // Example: unrestricted false with an empty set gives Invalid, while unrestricted true gives
  // Unrestricted whatever the set holds.
  return if (normalized.isEmpty()) AllowlistSubmission.Invalid else AllowlistSubmission.Limited(normalized)
}

/**
 * Model allowlist editor.
 *
 * One screen handles both modes behind a top switch:
 * - switch ON  → `models=[]` (unrestricted)
 * - switch OFF → the selected explicit list (≥1)
 *
 * The selectable set comes from the shared catalog (`session.refreshModelCatalog`).
 * Explicitly kept legacy ids that aren't currently in the catalog are preserved as
 * stripped "other" rows so they don't silently disappear on save.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ModelAllowlistScreen(session: AppSession, loadUsers: suspend () -> PanelResult<List<PortalUserView>>, saveModels: suspend (Long, List<String>) -> PanelResult<PortalUserOpResponse>, uid: Long, onBack: () -> Unit, showMessage: (String) -> Unit, modifier: Modifier = Modifier, ) {
  // Captured here because the suspend helpers below need a Context for getString and asText, and
  // they run outside composition.
  val context = LocalContext.current
  val owner = LocalLifecycleOwner.current
  // UNLIMITED capacity means trySend from click handlers never fails for lack of room. Because the
  // channel is remembered, actions sent while the screen is stopped wait until the next start
  // collects them.
  val sideEffects =
    remember { Channel<AllowlistAction>(capacity = Channel.UNLIMITED) }
  val viewState = remember { mutableStateOf<PortalUserView?>(null) }
  val loadedState = remember { mutableStateOf(false) }
  val errorState = remember { mutableStateOf<PanelError?>(null) }
  val refreshingState = remember { mutableStateOf(false) }
  // Set true after the first successful load that finds the user. Later refreshes then leave the
  // admin's unsaved edits to the switch and selection alone.
  val seededState = remember { mutableStateOf(false) }
  // Starts as true only until seeding. The switch card is composed only once view is non-null, by
  // which point loadUser has already set this from the user's stored models.
  val unrestrictedState = remember { mutableStateOf(true) }
  val selectedState = remember { mutableStateOf<Set<String>>(emptySet()) }
  val savingState = remember { mutableStateOf(false) }
  val catalogRefreshingState = remember { mutableStateOf(false) }
  val catalogErrorState = remember { mutableStateOf<PanelError?>(null) }
  val view = viewState.value
  val loaded = loadedState.value
  val error = errorState.value
  val unrestricted = unrestrictedState.value
  val selected = selectedState.value
  val saving = savingState.value
  val catalogError = catalogErrorState.value
  // When read-only, the Save action is not shown at all, and the switch and rows are composed
  // disabled.
  val interactive = !session.readOnlyMode
  val registry = session.channelRegistry
  val cachedCatalog = session.modelCatalog.catalog
  // The catalog placeholder is gated only while no catalog is cached and no catalog error is
  // known. Once either appears, the condition turns false.
  val showCatalogLoading =
    rememberDelayedLoading(cachedCatalog == null && catalogError == null)
  val showUserLoading =
    rememberDelayedLoading(view == null && !loaded)
  // Recomputed only when the cached catalog or the registry reference changes, not on every
  // toggle.
  val groups =
    remember(cachedCatalog, registry) {
      cachedCatalog?.let { buildAllowlistGroups(it, registry) } ?: emptyList()
    }
  // Stripped ids of every catalog model. A selected id is treated as known only if it matches one
  // of these after stripping.
  val knownIds =
    remember(cachedCatalog) { cachedCatalog?.models?.map { stripChannelPrefix(it.id) }?.toSet() ?: emptySet() }
  // Legacy explicit ids the admin kept that are no longer in the catalog: show
  // them (stripped) so saving doesn't silently drop them.
  val preserved =
    remember(selected, knownIds) { selected.filter { it !in knownIds } }
  // Computed on every recomposition to drive the Save colour, its enabled flag and the need-one
  // note. requestSave recomputes it from the live state at click time.
  val submission = allowlistSubmission(unrestricted, selected)
  LaunchedEffect(owner) {
    // The block restarts each time the owner reaches STARTED and is cancelled when it drops below,
    // so data reloads on every return to the screen.
    owner.repeatOnLifecycle(state = Lifecycle.State.STARTED) {
      // Load on every start; later loads come from pull-to-refresh and retry.
      sideEffects.trySend(AllowlistAction.Refresh)
      // collectLatest cancels a refresh that is still running when a new action arrives. Each helper
      // resets its own busy flag in a finally block for that reason.
      // A save runs in its own coroutine, so neither a refresh nor a second Save cancels it.
      sideEffects.receiveAsFlow().collectLatest { action ->
        when (action) {
          AllowlistAction.Refresh -> {
            // Runs before the catalog refresh in the same coroutine, so the user row appears
            // before the catalog request starts.
            loadUser(
              refreshingState = refreshingState,
              loadUsers = loadUsers,
              viewState = viewState,
              errorState = errorState,
              seededState = seededState,
              selectedState = selectedState,
              unrestrictedState = unrestrictedState,
              loadedState = loadedState,
              uid = uid,
            )
            // showError is false, so catalog failures appear only as the inline amber note in the
            // list, not as a transient message.
            refreshCatalog(
              refreshingState = catalogRefreshingState,
              session = session,
              errorState = catalogErrorState,
              showMessage = showMessage,
              context = context,
              showError = false,
            )
          }
          is AllowlistAction.Save -> launch { performSave(savingState = savingState, saveModels = saveModels, uid = uid, showMessage = showMessage, context = context, onBack = onBack, preserved = action.pendingIds) }
        }
      }
    }
  }
  Column(
    modifier = modifier.fillMaxSize().background(paper),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    ScreenTopBar(
      title = stringResource(R.string.pu_aml_title),
      onBack = onBack,
      trailing = {
        if (interactive && view != null) {
          // Save stays disabled while a save is in flight or the switch is off with nothing usable
          // selected.
          val saveEnabled = submission != AllowlistSubmission.Invalid && !saving
          Text(
            text = stringResource(R.string.pu_save),
            color = if (saveEnabled) teal else secondary.copy(alpha = 0.5f),
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            modifier =
              Modifier
                .clickable(enabled = saveEnabled) {
                  requestSave(savingState = savingState, unrestrictedState = unrestrictedState, selectedState = selectedState, showMessage = showMessage, context = context, sideEffects = sideEffects)
                }
                .padding(6.dp),
          )
        }
      },
    )
    // The indicator stays on while either the user load or the catalog refresh is running. Pulling
    // queues one Refresh, which runs both.
    PullToRefreshBox(
      isRefreshing = refreshingState.value || catalogRefreshingState.value,
      onRefresh = { sideEffects.trySend(AllowlistAction.Refresh) },
      modifier = Modifier.fillMaxWidth().weight(1f),
    ) {
      LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding =
          PaddingValues(
            start = 16.dp,
            end = 16.dp,
            top = 12.dp,
            bottom = 32.dp,
          ),
      ) {
        // Branch order matters. Example: a finished load with no matching user and no error gives
        // loaded true, view null and error null, so it falls through to the not-found branch. A
        // failed reload after an earlier success keeps view, so the editor stays visible.
        when {
          view == null && !loaded -> {
            if (showUserLoading) {
              item { AsterLoadingBlock() }
            }
          }
          // Reached only after a load that left view null and set an error. Retry queues the same
          // Refresh action as pulling.
          view == null && error != null -> {
            item {
              AsterErrorBlock(message = error.asText(context), onRetry = { sideEffects.trySend(AllowlistAction.Refresh) })
            }
          }
          view == null -> item {
            Column(
              modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp),
              horizontalAlignment = Alignment.CenterHorizontally,
            ) {
              // Shown when loading finished without error but the user list held no entry with
              // this uid.
              Text(stringResource(R.string.pu_not_found), color = amber, fontSize = 13.sp)
              Spacer(Modifier.height(12.dp))
              TextButton(onClick = onBack) { Text(stringResource(R.string.det_back)) }
            }
          }
          else -> {
            item {
              AsterCard {
                Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                  Text(view.personNameForTitle(), color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
              }
            }
            item {
              // Editing is blocked while saving, so the switch cannot change mid-request.
              AllowlistSwitchCard(
                unrestricted = unrestricted,
                interactive = interactive && !saving,
                onToggle = { unrestrictedState.value = it },
              )
            }
            // The explicit-list editor exists only when the switch is off. Unrestricted mode lists
            // no models.
            if (!unrestricted) {
              item {
                // The heading counts raw selected ids, including preserved ones not in the
                // catalog.
                Text(
                  text = if (selected.isEmpty()) {
                    stringResource(R.string.pu_crt_models_none)
                  } else {
                    stringResource(R.string.pu_models_selected, selected.size)
                  },
                  modifier = Modifier.semantics { heading() },
                  color = secondary,
                  fontSize = 11.sp,
                  fontWeight = FontWeight.Bold,
                )
              }
              if (submission == AllowlistSubmission.Invalid) {
                item { AmberNote(text = stringResource(R.string.pu_aml_need_one)) }
              }
              if (catalogError != null) {
                item { AmberNote(text = catalogError.asText(context)) }
              }
              // No cached catalog and no error means the first fetch is still pending, so nothing
              // else is listed until it resolves.
              if (cachedCatalog == null && catalogError == null) {
                if (showCatalogLoading) {
                  item { AsterLoadingBlock(lines = 2) }
                }
              } else if (groups.isEmpty() && preserved.isEmpty()) {
                // Shown only when the catalog produced no groups and there are no preserved
                // selections to list either.
                item {
                  AsterEmptyBlock(
                    message = stringResource(R.string.pu_aml_empty),
                    modifier = Modifier.padding(vertical = 24.dp),
                  )
                }
              } else {
                // Each group adds a header item followed by one item per model, all flat items in
                // the same LazyColumn.
                groups.forEach { group ->
                  item {
                    Row(
                      modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 2.dp),
                      verticalAlignment = Alignment.CenterVertically,
                    ) {
                      Text(
                        text = headerLabel(group),
                        modifier = Modifier.weight(1f).semantics { heading() },
                        color = secondary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                      )
                      Text(
                        text = realmText(group),
                        color = teal,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                      )
                    }
                  }
                  // The row's checked state and its toggle both use the stripped id, so selection
                  // keys match the form allowlistSubmission submits.
                  group.entries.forEach { m ->
                    item {
                      val bare = stripChannelPrefix(m.id)
                      // The title falls back from a non-blank catalog name to the stripped id, and
                      // to the full id only when stripping leaves it empty.
                      AllowlistModelRow(
                        title = m.name?.takeIf { it.isNotBlank() } ?: bare.ifEmpty { m.id },
                        subtitle = m.id,
                        detail = m.channelLabelOf(cachedCatalog, registry),
                        checked = bare in selected,
                        interactive = interactive && !saving,
                        onToggle = { toggle(selectedState, bare) },
                      )
                    }
                  }
                }
                // Preserved ids come from the selection, so this section appears only when
                // something selected is unknown to the catalog.
                if (preserved.isNotEmpty()) {
                  item {
                    Text(
                      text = stringResource(R.string.cat_filter_other),
                      modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 2.dp).semantics { heading() },
                      color = secondary,
                      fontSize = 12.sp,
                      fontWeight = FontWeight.Bold,
                    )
                  }
                  preserved.forEach { id ->
                    item {
                      // Always checked, because every preserved id is in the selection. Unticking
                      // removes it from the selection, and the row vanishes on the next
                      // recomposition.
                      AllowlistModelRow(
                        title = id,
                        subtitle = null,
                        detail = stringResource(R.string.mdl_not_found_hint),
                        checked = true,
                        interactive = interactive && !saving,
                        onToggle = { toggle(selectedState, id) },
                      )
                    }
                  }
                }
              }
            }
            item { Spacer(Modifier.height(12.dp)) }
          }
        }
      }
    }
  }
}

/**
 * Fetches the whole user list and picks this uid from it. There is no single-user request here.
 */
private suspend fun loadUser(
  refreshingState: MutableState<Boolean>,
  loadUsers: suspend () -> PanelResult<List<PortalUserView>>,
  viewState: MutableState<PortalUserView?>,
  errorState: MutableState<PanelError?>,
  seededState: MutableState<Boolean>,
  selectedState: MutableState<Set<String>>,
  unrestrictedState: MutableState<Boolean>,
  loadedState: MutableState<Boolean>,
  uid: Long,
) {
  // Reset in finally, so the pull indicator clears even when collectLatest cancels this load.
  refreshingState.value = true
  try {
    when (val result = loadUsers()) {
      is PanelResult.Ok -> {
        // A list without this uid leaves view null, which the screen shows as not found rather
        // than as an error.
        val user = result.value.firstOrNull { it.uid == uid }
        viewState.value = user
        errorState.value = null
        // Seeds only once and only when the user exists, so a reload never overwrites edits in
        // progress.
        if (user != null && !seededState.value) {
          // Stored models may carry a channel prefix; the selection holds the stripped ids that the
          // catalog rows compare and toggle.
          selectedState.value = user.models.map { stripChannelPrefix(it) }.toSet()
          // An empty stored list maps to the unrestricted switch, matching the empty list that an
          // Unrestricted save sends.
          unrestrictedState.value = user.models.isEmpty()
          seededState.value = true
        }
      }
      is PanelResult.Err -> errorState.value = result.error
    }
    // Set after either result, so a failed first load moves the screen from loading to the error
    // block. It is not reached if loadUsers throws.
    loadedState.value = true
  } finally {
    refreshingState.value = false
  }
}

/** Fetch/refresh the shared catalog and surface any error on [errorState]. */
private suspend fun refreshCatalog(
  refreshingState: MutableState<Boolean>,
  session: AppSession,
  errorState: MutableState<PanelError?>,
  showMessage: (String) -> Unit,
  context: Context,
  showError: Boolean,
) {
  // Only the error state comes from this result. The screen reads the catalog itself from
  // session.modelCatalog.catalog.
  refreshingState.value = true
  try {
    when (val result = session.refreshModelCatalog()) {
      is PanelResult.Ok -> errorState.value = null
      is PanelResult.Err -> {
        errorState.value = result.error
        // A message is shown only when the caller asks for one, and the error is stored either
        // way.
        if (showError) showMessage(result.error.asText(context))
      }
    }
  } finally {
    refreshingState.value = false
  }
}

/**
 * Flips membership and assigns a new set, so the state change is observed. Example: toggling "b"
 * on {"a"} gives {"a","b"}, and toggling "a" then gives {"b"}.
 */
private fun toggle(selectedState: MutableState<Set<String>>, id: String, ) {
  val current = selectedState.value
  selectedState.value = if (id in current) current - id else current + id
}

/**
 * Runs inside the action loop. Its preserved argument is the exact list sent to saveModels, with
 * an empty list meaning unrestricted.
 */
private suspend fun performSave(
  savingState: MutableState<Boolean>,
  saveModels: suspend (Long, List<String>) -> PanelResult<PortalUserOpResponse>,
  uid: Long,
  showMessage: (String) -> Unit,
  context: Context,
  onBack: () -> Unit,
  preserved: List<String>,
) {
  // A second queued Save that arrives while one is in progress returns here without sending.
  if (savingState.value) return
  savingState.value = true
  try {
    when (val result = saveModels(uid, preserved)) {
      is PanelResult.Ok -> {
        showMessage(context.getString(R.string.pu_op_models))
        // The screen leaves only on success. On failure it stays with the switch and selection
        // untouched so the admin can retry.
        onBack()
      }
      is PanelResult.Err ->
        showMessage(context.getString(R.string.pu_aml_save_failed, result.error.asText(context)))
    }
  } finally {
    // Cleared in finally, so a cancelled or failed save unlocks the editor.
    savingState.value = false
  }
}

/**
 * Validates at click time and only then queues work, so an invalid state never reaches the network
 * call.
 */
private fun requestSave(
  savingState: MutableState<Boolean>,
  unrestrictedState: MutableState<Boolean>,
  selectedState: MutableState<Set<String>>,
  showMessage: (String) -> Unit,
  context: Context,
  sideEffects: Channel<AllowlistAction>,
) {
  if (savingState.value) return
  // Reads the live switch and selection values instead of a value captured at composition, so the
  // request matches what is on screen now.
  when (val submission = allowlistSubmission(unrestrictedState.value, selectedState.value)) {
    // Reachable only if the click slips past the disabled Save action. It repeats the need-one
    // note as a message.
    AllowlistSubmission.Invalid -> showMessage(context.getString(R.string.pu_aml_need_one))
    // Unrestricted is encoded as an empty model list, the same form loadUser reads back as
    // unrestricted.
    AllowlistSubmission.Unrestricted -> sideEffects.trySend(AllowlistAction.Save(emptyList()))
    is AllowlistSubmission.Limited -> sideEffects.trySend(AllowlistAction.Save(submission.models))
  }
}

/** Name shown for the user: the trimmed name when non-empty, otherwise the uid. */
private fun PortalUserView.personNameForTitle(): String =
  name.trim().takeIf { it.isNotEmpty() } ?: uid.toString()

/**
 * The switch is checked when access is unrestricted. The callback receives the new checked value
 * directly.
 */
@Composable
private fun AllowlistSwitchCard(
  unrestricted: Boolean,
  interactive: Boolean,
  onToggle: (Boolean) -> Unit,
) {
  AsterCard {
    Row(
      modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Column(modifier = Modifier.weight(1f)) {
        Text(stringResource(R.string.pu_models_all), color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text(stringResource(R.string.pu_aml_all_desc), color = secondary, fontSize = 11.sp, lineHeight = 17.sp)
      }
      Spacer(Modifier.width(12.dp))
      Switch(checked = unrestricted, onCheckedChange = onToggle, enabled = interactive)
    }
  }
}

/**
 * Both the card and the checkbox call the same toggle. The card gets no click handler when not
 * interactive, so disabled rows ignore taps.
 */
@Composable
private fun AllowlistModelRow(
  title: String,
  subtitle: String?,
  detail: String?,
  checked: Boolean,
  interactive: Boolean,
  onToggle: () -> Unit,
) {
  AsterCard(onClick = if (interactive) onToggle else null) {
    Row(
      modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 6.dp, top = 14.dp, bottom = 14.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Column(modifier = Modifier.weight(1f)) {
        Text(title, color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        if (subtitle != null) {
          Spacer(Modifier.height(4.dp))
          Text(subtitle, color = secondary, fontSize = 11.sp)
        }
        if (detail != null) {
          Spacer(Modifier.height(6.dp))
          Text(detail, color = teal, fontSize = 11.sp)
        }
      }
      Spacer(Modifier.width(8.dp))
      // The new checked value is ignored because onToggle flips membership itself, and the card
      // click has no value to pass.
      Checkbox(
        checked = checked,
        onCheckedChange = { _ -> if (interactive) onToggle() },
        enabled = interactive,
        modifier = Modifier.size(40.dp),
      )
    }
  }
}

/**
 * A full-width amber panel used for both the need-one rule and catalog errors.
 */
@Composable
private fun AmberNote(text: String, ) {
  Box(
    modifier =
      Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(12.dp))
        .background(amberBg)
        .padding(12.dp),
    contentAlignment = Alignment.TopStart,
  ) {
    Text(text, color = amber, fontSize = 12.sp, lineHeight = 18.sp)
  }
}

/** Group title: the group's display name, else the localized "other" label for
 *  the fallback bucket, else the raw key. */
@Composable private fun headerLabel(group: AllowlistGroup): String = group.displayName ?: if (group.key == WHITELIST_OTHER_KEY) stringResource(R.string.cat_filter_other) else group.key

/** Realm tag: resolve the known global/cn realms to local strings, else the raw
 *  realm, else a "no realm" label. */
@Composable private fun realmText(group: AllowlistGroup): String = when {
  // A group with no realm falls back to its key. Example: key "cn" with realm null shows the cn
  // label, while an unknown realm string is shown as it is.
  group.realm == "cn" || (group.realm == null && group.key == "cn") -> stringResource(R.string.cat_realm_cn)
  group.realm == "global" || (group.realm == null && group.key == "global") -> stringResource(R.string.cat_realm_global)
  else -> group.realm ?: stringResource(R.string.cat_realm_none)
}

/**
 * Catalog-derived model rows grouped by channel in full (the allowlist needs
 * every selectable id, not a trimmed subset).
 */
private fun buildAllowlistGroups(
  catalog: ModelCatalogResponse,
  registry: ChannelRegistry?,
): List<AllowlistGroup> {
  // Groups are keyed by channel prefix, and a LinkedHashMap keeps the catalog's channel order.
  // Channels with blank prefixes are skipped, and the first channel with a given prefix wins.
  val channels =
    LinkedHashMap<String, AllowlistGroup>()
  catalog.channels.forEach { ch ->
    val prefix = ch.prefix?.takeIf { it.isNotBlank() } ?: return@forEach
    if (channels.containsKey(prefix)) return@forEach
    // Registry info is matched by channel key, not prefix, and supplies the preferred display name
    // and the realm.
    val info = registry?.channels?.firstOrNull { it.key == ch.key }
    channels[prefix] =
      AllowlistGroup(
        key = prefix,
        displayName =
          info?.displayName?.takeIf { it.isNotBlank() }
            ?: ch.name?.takeIf { it.isNotBlank() }
            ?: ch.key?.takeIf { it.isNotBlank() },
        realm = info?.realm?.takeIf { it.isNotBlank() },
        entries = emptyList(),
      )
  }
  // Example: channels with prefixes "p", "p" and blank give one group "p". Models whose
  // domainPrefix returns "p", "q" and empty put one entry under "p" and two under other.
  val modelsByPrefix = LinkedHashMap<String, MutableList<ModelCatalogEntry>>()
  val other = mutableListOf<ModelCatalogEntry>()
  catalog.models.forEach { m ->
    val prefix = m.domainPrefix
    // An empty prefix, or one that matches no kept channel, sends the model to the other bucket so
    // it stays selectable.
    if (prefix.isNotEmpty() && channels.containsKey(prefix)) {
      modelsByPrefix.getOrPut(prefix) { mutableListOf() }.add(m)
    } else {
      other.add(m)
    }
  }
  val out = mutableListOf<AllowlistGroup>()
  // Channels with no models are dropped, so every header shown has at least one row.
  channels.values.forEach { g ->
    val entries = modelsByPrefix[g.key].orEmpty()
    if (entries.isNotEmpty()) out.add(g.copy(entries = entries))
  }
  // The other bucket always comes last and has no name or realm, so headerLabel and realmText use
  // their fallback labels for it.
  if (other.isNotEmpty()) {
    out.add(AllowlistGroup(key = WHITELIST_OTHER_KEY, displayName = null, realm = null, entries = other))
  }
  return out
}

/** Channel label for a catalog entry: registry display name, then catalog channel
 *  name, then the entry's own channel name or key, then the catalog channel key. */
private fun ModelCatalogEntry.channelLabelOf(
  catalog: ModelCatalogResponse?,
  registry: ChannelRegistry?,
): String? {
  // The catalog channel is matched by the entry's domain prefix or by its channel field. The first
  // match in catalog order is used.
  val channel = catalog?.channels?.firstOrNull { it.prefix == domainPrefix || it.key == this.channel }
  // When no catalog channel matched, the entry's own channel field is used as the registry key.
  val info = registry?.channels?.firstOrNull { it.key == (channel?.key ?: this.channel) }
  return info?.displayName?.takeIf { it.isNotBlank() }
    ?: channel?.name?.takeIf { it.isNotBlank() }
    ?: channelName?.takeIf { it.isNotBlank() }
    ?: this.channel?.takeIf { it.isNotBlank() }
    ?: channel?.key?.takeIf { it.isNotBlank() }
}

/**
 * One header section of the list. key is a channel prefix or the other-bucket id, and entries
 * keeps catalog model order.
 */
private data class AllowlistGroup(
  val key: String,
  val displayName: String?,
  val realm: String?,
  val entries: List<ModelCatalogEntry>,
)

/** How the save maps from the current switch + selection. */
internal sealed interface AllowlistSubmission {
  /** Switch ON → unrestricted necessarily clears the model list. */
  data object Unrestricted : AllowlistSubmission

  /** Switch OFF with ≥1 model selected → submit this normalized explicit list. */
  data class Limited(val models: List<String>) : AllowlistSubmission

  /** Switch OFF with nothing selected → not submittable (enforce "someone has a model"). */
  data object Invalid : AllowlistSubmission
}

/** Actions handled by the screen's lifecycle-bound loop. */
private sealed interface AllowlistAction {
  /**
   * Reloads the user and then the catalog. It is queued on every start, by pull-to-refresh and by
   * retry.
   */
  data object Refresh : AllowlistAction

  /** [pendingIds] = the model list to submit; empty means unrestricted. */
  data class Save(val pendingIds: List<String>, ) : AllowlistAction
}
