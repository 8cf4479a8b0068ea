package com.milevo.admin.ui.screen

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.milevo.admin.R
import com.milevo.admin.data.ModelCatalogCache
import com.milevo.admin.data.PanelError
import com.milevo.admin.data.PanelResult
import com.milevo.admin.data.dto.ChannelRegistry
import com.milevo.admin.data.dto.ModelCatalogEntry
import com.milevo.admin.data.dto.ModelCatalogResponse
import com.milevo.admin.data.dto.domainPrefix
import com.milevo.admin.data.dto.isProvablyLive
import com.milevo.admin.data.dto.measuredLimit
import com.milevo.admin.ui.AppSession
import com.milevo.admin.ui.asText
import com.milevo.admin.ui.components.AsterCard
import com.milevo.admin.ui.components.EmptyState
import com.milevo.admin.ui.components.KvText
import com.milevo.admin.ui.components.PillKind
import com.milevo.admin.ui.components.ScreenTopBar
import com.milevo.admin.ui.components.SectionTitle
import com.milevo.admin.ui.components.StatusPill
import com.milevo.admin.ui.components.WarningCard
import com.milevo.admin.ui.formatCount
import com.milevo.admin.ui.theme.danger
import com.milevo.admin.ui.theme.dangerBg
import com.milevo.admin.ui.theme.ink
import com.milevo.admin.ui.theme.line
import com.milevo.admin.ui.theme.paper
import com.milevo.admin.ui.theme.secondary
import com.milevo.admin.ui.theme.teal

import kotlinx.coroutines.channels.Channel

/** Group key for entries whose domain prefix matches no catalog channel (never a real prefix). */
private const val CATALOG_OTHER_KEY = "__other__"

@Composable
fun ModelCatalogScreen(
    session: AppSession,
    onOpenModel: (String) -> Unit,
    goBack: () -> Unit,
    showMessage: (String) -> Unit,
) {
    val context = LocalContext.current
    val refreshRequests = remember { Channel<Unit>(Channel.CONFLATED) }
    val refreshingState = remember { mutableStateOf(false) }
    val catalogErrorState = remember { mutableStateOf<PanelError?>(null) }
    val probeErrorState = remember { mutableStateOf<PanelError?>(null) }
    // Saved with the back stack entry, so the search and filter are still set on return from a
    // model's detail page.
    val query = rememberSaveable { mutableStateOf("") }
    val prefixFilter = rememberSaveable { mutableStateOf<String?>(null) }

    // Initial load, then one forced refresh per received request.
    LaunchedEffect(session) {
        // Channels are loaded before the first catalog refresh, so that refresh starts after them.
        session.loadChannels()
        refreshCatalog(refreshingState, session, catalogErrorState, probeErrorState, showMessage, context, force = false)
        // Only the initial load uses force = false. Each later refresh waits for one request. The loop
        // ends only when receive throws on cancellation or a closed channel.
        refreshRequests.receive()
        while (true) {
            refreshCatalog(
                refreshingState, session,
                catalogErrorState, probeErrorState, showMessage, context,
                force = true,
            )
            refreshRequests.receive()
        }
    }

    val snapshot = session.modelCatalog
    val response = snapshot.catalog
    val registry = session.channelRegistry
    val hasRealCatalog = response != null && response.models.isNotEmpty()
    val groups = remember(response, registry) { response?.let { buildCatalogGroups(it, registry) } ?: emptyList() }
    val filteredGroups = filterCatalogGroups(groups, query.value, prefixFilter.value)
    val refreshing = refreshingState.value

    Column(modifier = Modifier.fillMaxSize().background(paper)) {
        ScreenTopBar(stringResource(R.string.cat_title), onBack = goBack) {
            Text(
                text = stringResource(R.string.cat_refresh),
                modifier = Modifier
                    .clickable(enabled = !refreshing) { refreshRequests.trySend(Unit) }
                    .padding(6.dp),
                color = if (refreshing) secondary else teal,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 32.dp),
        ) {
            catalogListContent(
                response, hasRealCatalog, groups, filteredGroups,
                refreshing, catalogErrorState, probeErrorState,
                snapshot, query, prefixFilter, registry, session, onOpenModel,
            )
        }
    }
}

/**
 * Fetch/refresh the shared catalog. Without [force], a catalog already held in memory is shown as
 * it is. A catalog failure goes to [catalogErrorState] and is shown once as a message; a probe
 * failure kept beside a fresh catalog goes to [probeErrorState].
 */
private suspend fun refreshCatalog(
    refreshingState: MutableState<Boolean>,
    session: AppSession,
    catalogErrorState: MutableState<PanelError?>,
    probeErrorState: MutableState<PanelError?>,
    showMessage: (String) -> Unit,
    context: Context,
    force: Boolean,
) {
    if (!force && session.modelCatalog.hasCatalog) return
    refreshingState.value = true
    try {
        when (val result = session.refreshModelCatalog()) {
            is PanelResult.Ok -> {
                catalogErrorState.value = null
                probeErrorState.value = result.value.error
            }
            is PanelResult.Err -> {
                catalogErrorState.value = result.error
                showMessage(result.error.asText(context))
            }
        }
    } finally {
        refreshingState.value = false
    }
}

/**
 * Content of the catalog's LazyColumn, bound to the screen's state.
 * catalogErrorState/probeErrorState share types, so a swap would still compile.
 */
private fun LazyListScope.catalogListContent(
    response: ModelCatalogResponse?,
    hasRealCatalog: Boolean,
    groups: List<CatalogGroup>,
    filteredGroups: List<CatalogGroup>,
    refreshing: Boolean,
    catalogErrorState: MutableState<PanelError?>,
    probeErrorState: MutableState<PanelError?>,
    snapshot: ModelCatalogCache.Snapshot,
    query: MutableState<String>,
    prefixFilter: MutableState<String?>,
    registry: ChannelRegistry?,
    session: AppSession,
    onOpenModel: (String) -> Unit,
) {
    item {
        Text(
            text = stringResource(R.string.cat_subtitle),
            fontSize = 12.sp,
            color = secondary,
            lineHeight = 18.sp,
        )
        Spacer(Modifier.height(16.dp))

        // Each keystroke writes straight into the shared query state, so the list filters while the
        // user types.
        CatalogSearchField(
            value = query.value,
            onValueChange = { query.value = it },
        )

        Spacer(Modifier.height(16.dp))

        // Remembered so the chip row keeps its horizontal offset across recompositions.
        val chipsScroll = rememberScrollState()
        Row(
            modifier = Modifier
                .horizontalScroll(chipsScroll),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // "All" is selected exactly when prefixFilter is null. Tapping it clears the group filter.
            FilterChipItem(
                label = stringResource(R.string.cat_filter_all),
                selected = prefixFilter.value == null,
                onClick = { prefixFilter.value = null },
            )
            // One chip per group, matched by key. Two groups with the same key would both show as
            // selected and set the same filter.
            groups.forEach { group ->
                FilterChipItem(
                    label = label(group),
                    selected = prefixFilter.value == group.key,
                    onClick = { prefixFilter.value = group.key },
                )
            }
        }
    }

    catalogErrorState.value?.let { error ->
        item {
            Spacer(Modifier.height(16.dp))
            ErrorBanner(stringResource(R.string.cat_error, error.asText()))
            // The stale note appears only when the cached snapshot holds a catalog. With no cached
            // catalog, only the error banner is shown.
            if (snapshot.hasCatalog) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = stringResource(R.string.cat_stale_note),
                    fontSize = 11.sp,
                    color = secondary,
                )
            }
        }
    }

    probeErrorState.value?.let { error ->
        item {
            Spacer(Modifier.height(16.dp))
            // Probe failures use a warning card, not the error banner. This keeps them visually separate
            // from catalog load errors.
            WarningCard(
                title = stringResource(R.string.cat_probe_error, error.asText()),
                lines = listOf(stringResource(R.string.cat_probe_note)),
            )
        }
    }

    // Nothing held yet: loading while a request runs; after a failure only the error banner.
    if (response == null) {
        if (refreshing || catalogErrorState.value == null) {
            item {
                EmptyState(
                    title = stringResource(R.string.cat_loading),
                    hint = stringResource(R.string.cat_loading_hint),
                )
            }
        }
        return
    }

    if (response.fetchErrors.isNotEmpty()) {
        item {
            Spacer(Modifier.height(16.dp))
            WarningCard(
                title = stringResource(R.string.cat_partial_title),
                lines = listOf(stringResource(R.string.cat_partial_hint)),
            )
            Spacer(Modifier.height(16.dp))
            SectionTitle(stringResource(R.string.cat_fetch_errors_title))
        }
        items(response.fetchErrors) { name ->
            // Spacer sits before each card, so error cards stay 10dp apart and the first is offset
            // from the content above.
            Spacer(Modifier.height(10.dp))
            FetchErrorCard(name, response, registry)
        }
    }

    if (!hasRealCatalog) {
        item {
            EmptyState(
                title = stringResource(R.string.cat_empty),
                hint = stringResource(R.string.cat_empty_hint),
            )
        }
        return
    }
    if (filteredGroups.isEmpty()) {
        item {
            EmptyState(
                title = stringResource(R.string.cat_no_match),
                hint = stringResource(R.string.cat_no_match_hint),
            )
        }
        return
    }

    // Probes are only looked up once any probe result exists
    val anyProbe = snapshot.probes?.exists == true
    filteredGroups.forEach { group ->
        // Either label may be null; listOfNotNull drops it so no stray separator appears, giving "A / B"
        // or just "A".
        item {
            Spacer(Modifier.height(20.dp))
            Text(
                listOfNotNull(label(group), realmLabel(group))
                    .joinToString(" / "), color = ink, fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(10.dp))
        }
        items(group.entries) { entry ->
            val provablyLive = response.isProvablyLive(entry)
            val probe = if (anyProbe) session.modelProbe(entry.id) else null
            // Null when no probe was looked up or none exists.
            val measured = probe?.measuredLimit
            ModelCard(
                entry = entry,
                provablyLive = provablyLive,
                measuredLimit = measured,
                onClick = {
                    onOpenModel(entry.id)
                },
            )
            // Trailing spacer leaves 12dp below every card, including the last.
            Spacer(Modifier.height(12.dp))
        }
    }
}

/**
 * Entries grouped by the catalog channel whose prefix matches their domain prefix, in the
 * catalog's channel order; channels without models are dropped and unmatched entries come last
 * under the "other" key.
 */
private fun buildCatalogGroups(catalog: ModelCatalogResponse, registry: ChannelRegistry?): List<CatalogGroup> {
    // The first channel with a given prefix wins; blank prefixes are skipped.
    val channels = LinkedHashMap<String, CatalogGroup>()
    catalog.channels.forEach { ch ->
        val prefix = ch.prefix.takeIf { it.isNotBlank() } ?: return@forEach
        if (channels.containsKey(prefix)) return@forEach
        // Registry info is matched by channel key and supplies the preferred name and the realm.
        val info = registry?.channels?.firstOrNull { it.key == ch.key }
        channels[prefix] = CatalogGroup(
            key = prefix,
            displayName = info?.let(::displayLabel)
                ?: ch.name.takeIf { it.isNotBlank() }
                ?: ch.key.takeIf { it.isNotBlank() },
            realm = info?.realm?.takeIf { it.isNotBlank() },
            entries = emptyList(),
        )
    }
    val byPrefix = catalog.models.groupBy { m -> m.domainPrefix.takeIf { channels.containsKey(it) } ?: CATALOG_OTHER_KEY }
    val out = channels.values.mapNotNull { g -> byPrefix[g.key]?.let { g.copy(entries = it) } }
    val other = byPrefix[CATALOG_OTHER_KEY]
    return if (other == null) out else out + CatalogGroup(CATALOG_OTHER_KEY, null, null, other)
}

/** Keeps the chosen group (all when [prefix] is null) and the entries whose name or id holds [query]. */
private fun filterCatalogGroups(groups: List<CatalogGroup>, query: String, prefix: String?): List<CatalogGroup> {
    val q = query.trim()
    return groups
        .filter { prefix == null || it.key == prefix }
        .map { g -> g.copy(entries = g.entries.filter { q.isEmpty() || it.name.contains(q, true) || it.id.contains(q, true) }) }
        .filter { it.entries.isNotEmpty() }
}

/** Group title: the display name, else the "other" label for the fallback bucket, else the key. */
@Composable
private fun label(group: CatalogGroup): String =
    group.displayName ?: if (group.key == CATALOG_OTHER_KEY) stringResource(R.string.cat_filter_other) else group.key

/** Realm tag: the known cn/global realms (or keys) localized, else the raw realm, else none. */
@Composable
private fun realmLabel(group: CatalogGroup): String? = when {
    group.realm == "cn" || (group.realm == null && group.key == "cn") -> stringResource(R.string.cat_realm_cn)
    group.realm == "global" || (group.realm == null && group.key == "global") -> stringResource(R.string.cat_realm_global)
    else -> group.realm
}

@Composable
private fun CatalogSearchField(value: String, onValueChange: (String) -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .border(1.dp, line, RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 14.dp),
    ) {
        // The hint shows only while the field is empty.
        if (value.isEmpty()) {
            Text(stringResource(R.string.cat_search_hint), color = secondary, fontSize = 14.sp)
        }
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = ink, fontSize = 14.sp),
            singleLine = true,
            cursorBrush = SolidColor(teal),
        )
    }
}

@Composable
private fun ErrorBanner(message: String) {
    Text(
        message,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(dangerBg)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        color = danger,
        fontSize = 12.sp,
        lineHeight = 18.sp,
    )
}

/** One `fetch_errors` line ("prefix: detail"), titled by the channel whose prefix it names. */
@Composable
private fun FetchErrorCard(name: String, catalog: ModelCatalogResponse, registry: ChannelRegistry?) {
    val prefix = name.substringBefore(':').trim()
    val channel = catalog.channels.firstOrNull { it.prefix == prefix }
    val title = registry?.channels?.firstOrNull { it.key == channel?.key }?.let(::displayLabel)
        ?: channel?.name?.takeIf { it.isNotBlank() }
        ?: prefix
    AsterCard {
        Column(modifier = Modifier.fillMaxWidth().padding(14.dp)) {
            Text(title, color = ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(name.substringAfter(':').trim(), color = danger, fontSize = 12.sp, lineHeight = 18.sp)
        }
    }
}

@Composable
private fun ModelCard(
    entry: ModelCatalogEntry,
    provablyLive: Boolean,
    measuredLimit: Long?,
    onClick: () -> Unit,
) {
    val efforts = catalogEfforts(entry)
    AsterCard(onClick = onClick) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    entry.name.ifBlank { entry.id },
                    modifier = Modifier.weight(1f),
                    color = ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                if (provablyLive) StatusPill(stringResource(R.string.cat_entry_live), PillKind.Good)
            }
            Spacer(Modifier.height(4.dp))
            Text(entry.id, color = secondary, fontSize = 11.sp)
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                KvText(stringResource(R.string.cat_rate_effective), text(rateDisplay(entry).effective))
                KvText(
                    stringResource(R.string.cat_context),
                    entry.contextLength.takeIf { it > 0 }?.let(::formatCount)
                        ?: stringResource(R.string.value_not_provided),
                )
                KvText(
                    stringResource(R.string.cat_output),
                    entry.maxOutputTokens?.takeIf { it > 0 }?.let(::formatCount)
                        ?: stringResource(R.string.cat_output_unknown),
                )
                measuredLimit?.let { KvText(stringResource(R.string.cat_probe_measured), formatCount(it)) }
            }
            Spacer(Modifier.height(12.dp))
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                if (entry.supportsReasoning) StatusPill(stringResource(R.string.cat_cap_reasoning), PillKind.Neutral)
                if (entry.supportsToolCall) StatusPill(stringResource(R.string.cat_cap_tools), PillKind.Neutral)
                if (entry.supportsImages) StatusPill(stringResource(R.string.cat_cap_vision), PillKind.Neutral)
                StatusPill(
                    if (efforts.isEmpty()) thinkingLabel(entry)
                    else stringResource(R.string.cat_thinking_efforts) + " " + efforts.joinToString("/"),
                    PillKind.Neutral,
                )
            }
        }
    }
}
