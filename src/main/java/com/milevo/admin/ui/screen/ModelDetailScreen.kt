/*
 * Shows the detail page for one model from the catalog held by the session. A lifecycle-bound
 * effect loads channels and fetches the catalog only when needed. The composable then reads the
 * entry, probe, registry and load error and fills a lazy column with a header, rate, efforts, an
 * optional probe card, specs, scope and a back row. When the entry is absent it shows only an
 * error, loading or not-found card plus the back row. The helpers at the end derive display
 * values: rate strings become effective and listed rates, effort lists pick the efforts card's
 * layout, and the registry is preferred over entry fields for the channel and realm labels.
 */
package com.milevo.admin.ui.screen

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.milevo.admin.R
import com.milevo.admin.data.PanelError
import com.milevo.admin.data.PanelResult
import com.milevo.admin.data.dto.ChannelInfo
import com.milevo.admin.data.dto.ChannelRegistry
import com.milevo.admin.data.dto.ModelCatalogEntry
import com.milevo.admin.data.dto.ModelProbe
import com.milevo.admin.data.dto.domainPrefix
import com.milevo.admin.data.dto.isAtLeast
import com.milevo.admin.data.dto.isClamped
import com.milevo.admin.data.dto.isProvablyLive
import com.milevo.admin.ui.AppSession
import com.milevo.admin.ui.asText
import com.milevo.admin.ui.components.AsterCard
import com.milevo.admin.ui.components.DeepCard
import com.milevo.admin.ui.components.HDivider
import com.milevo.admin.ui.components.InfoRow
import com.milevo.admin.ui.components.OutlineButton
import com.milevo.admin.ui.components.PillKind
import com.milevo.admin.ui.components.ScreenTopBar
import com.milevo.admin.ui.components.StatusPill
import com.milevo.admin.ui.components.WarningCard
import com.milevo.admin.ui.components.rememberDelayedLoading
import com.milevo.admin.ui.formatCount
import com.milevo.admin.ui.theme.ink
import com.milevo.admin.ui.theme.onDeepLabel
import com.milevo.admin.ui.theme.onDeepMuted
import com.milevo.admin.ui.theme.paper
import com.milevo.admin.ui.theme.secondary
import com.milevo.admin.ui.theme.soft
import com.milevo.admin.ui.theme.teal
import java.util.Locale
import kotlinx.coroutines.awaitCancellation

/**
 * The model is looked up by modelId on every composition. showMessage receives only catalog
 * refresh errors, already turned into text with the current context.
 */
@Composable
fun ModelDetailScreen(
    session: AppSession,
    modelId: String,
    onBack: () -> Unit,
    showMessage: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val context = LocalContext.current
    // Only the effect below writes this state: an Err result sets it and an Ok result clears it.
    // Being remembered, it survives recompositions, and the entry-missing branch reads it to
    // choose between the error card and the loading card.
    val loadErrorState = remember { mutableStateOf<PanelError?>(null) }
    val loadError by loadErrorState
    // Keying on lifecycleOwner and modelId cancels and restarts the effect when either changes.
    // repeatOnLifecycle cancels the inner block when the lifecycle drops below STARTED and runs it
    // again on the next start, so the channel load repeats on every return.
    LaunchedEffect(lifecycleOwner, modelId) {
        // Reload whenever the screen comes back to the foreground.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // Loads the channels, then fetches the model catalog only when neither the entry nor a cached
            // catalog is available; afterwards suspends until the caller is cancelled.
            session.loadChannels()
            // Both conditions must hold for a fetch. If a catalog is cached but lacks this model,
            // no fetch happens and the screen falls through to MissingCard instead of refetching
            // on each start.
            if (session.modelEntry(modelId) == null && session.modelCatalog.catalog == null) {
                when (val r = session.refreshModelCatalog()) {
                    is PanelResult.Ok -> loadErrorState.value = null
                    is PanelResult.Err -> {
                        loadErrorState.value = r.error
                        showMessage(r.error.asText(context))
                    }
                }
            }
            // This keeps the block suspended until the lifecycle leaves STARTED or the effect is
            // cancelled. The one-shot loading above therefore runs once per start.
            awaitCancellation()
        }
    }

    val entry = session.modelEntry(modelId)
    val catalogState = session.modelCatalog
    val probes = catalogState.probes
    val probe = session.modelProbe(modelId)
    val channelRegistry = session.channelRegistry
    val catalog = catalogState.catalog
    // A live pill needs the entry, a loaded catalog and the catalog's isProvablyLive check. If any
    // of them is missing, the pill stays hidden.
    val live = entry != null && catalog != null && catalog.isProvablyLive(entry)
    // This is true only while no catalog is present and no error has been recorded. It turns false
    // as soon as either arrives, so a failed first load shows the error card rather than the
    // loading card.
    val firstLoadPending = catalogState.catalog == null && loadError == null
    // The value returned here, not firstLoadPending itself, decides whether LoadingCard is added.
    val showLoading = rememberDelayedLoading(firstLoadPending)

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(paper)
    ) {
        ScreenTopBar(stringResource(R.string.mdl_title), onBack = onBack)

        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 32.dp)
        ) {
            // The branches are checked in order: a recorded error, then no catalog yet, then a
            // catalog that lacks this id. Returning from the LazyColumn builder afterwards adds no
            // further items, so none of the model cards run with a null entry.
            if (entry == null) {
                if (loadError != null) {
                    item {
                        // The check above already established that the error is non-null; this
                        // reads the same state object directly inside the item.
                        val err = loadErrorState.value!!
                        WarningCard(
                            stringResource(R.string.cat_error, err.asText()),
                            emptyList(),
                        )
                    }
                } else if (catalogState.catalog == null) {
                    // When showLoading is false, the list holds only the back row.
                    if (showLoading) item { LoadingCard() }
                } else {
                    item { MissingCard() }
                }
                item { DetailBackRow(onBack) }
                return@LazyColumn
            }

            item {
                // A blank name falls back to the id, matching the title in HeroCard.
                val name = entry.name.takeIf { it.isNotBlank() } ?: entry.id
                Text(
                    stringResource(R.string.mdl_breadcrumb, name),
                    color = secondary,
                    fontSize = 11.sp,
                )
                Spacer(Modifier.height(12.dp))
            }
            item {
                HeroCard(
                    entry = entry,
                    channelLabel = channelLabel(entry, channelRegistry).uppercase(Locale.ROOT),
                    realmLabel = realmLabel(entry, channelRegistry),
                    live = live
                )
            }
            item {
                Spacer(Modifier.height(18.dp))
                RateCard(entry)
            }
            item {
                Spacer(Modifier.height(18.dp))
                EffortsCard(entry)
            }
            // The probe card appears only when this model has a probe and the catalog's probe set
            // reports exists as true. A null probe set hides it.
            if (probe != null && probes?.exists == true) {
                item {
                    Spacer(Modifier.height(18.dp))
                    ProbeCard(probe)
                }
            }
            item {
                Spacer(Modifier.height(18.dp))
                SpecCard(entry)
            }
            item {
                Spacer(Modifier.height(18.dp))
                ScopeCard()
            }
            item { DetailBackRow(onBack) }
        }
    }
}

/**
 * Both the entry-missing branch and the full layout end with this row, so the back button is
 * always reachable.
 */
@Composable
private fun DetailBackRow(onBack: () -> Unit) {
    Spacer(Modifier.height(22.dp))
    OutlineButton(stringResource(R.string.mdl_back), onBack)
}

@Composable
private fun LoadingCard() {
    AsterCard {
        Text(
            stringResource(R.string.mdl_loading),
            modifier = Modifier.padding(18.dp),
            color = secondary,
            fontSize = 13.sp
        )
    }
}

@Composable
private fun MissingCard() {
    // This card is reached only when a catalog is loaded but holds no entry for modelId.
    WarningCard(
        stringResource(R.string.mdl_not_found),
        listOf(stringResource(R.string.mdl_not_found_hint)),
    )
}

@Composable
private fun HeroCard(
    entry: ModelCatalogEntry,
    channelLabel: String,
    realmLabel: String,
    live: Boolean
) {
    DeepCard {
        Column(modifier = Modifier.fillMaxWidth().padding(20.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "$channelLabel / $realmLabel",
                    color = onDeepLabel, fontSize = 11.sp, fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.weight(1f))
                // The pill has a fixed size so the label row keeps the same height whether or not
                // it appears.
                if (live) StatusPill(stringResource(R.string.cat_entry_live), PillKind.Dark, width = 72.dp, height = 27.dp)
            }
            Spacer(Modifier.height(12.dp))
            Text(
                entry.name.ifBlank { null } ?: entry.id,
                color = Color.White,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(10.dp))
            Text(entry.id, color = onDeepMuted, fontSize = 12.sp)
        }
    }
}

@Composable
private fun RateCard(entry: ModelCatalogEntry) {
    // A non-null listed rate in the result means a promo applies. That switches the card to a
    // two-column layout with the promo price large and the listed price struck through.
    val display = rateDisplay(entry)
    AsterCard {
        Column(modifier = Modifier.fillMaxWidth().padding(18.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.mdl_rate_title),
                    color = ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.weight(1f))
                if (display.promoLabel != null) {
                    StatusPill(display.promoLabel, PillKind.Warn, width = 90.dp, height = 28.dp)
                }
            }
            Spacer(Modifier.height(14.dp))
            // Worked example: credits "2x" with promoCredits "1x" shows "1x" large with the
            // effective caption and "2x" struck through. Without a promo, only the else branch
            // runs.
            if (display.listed != null) {
                Row(verticalAlignment = Alignment.Bottom) {
                    Column {
                        Text(
                            text(display.effective),
                            color = ink,
                            fontSize = 30.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(stringResource(R.string.mdl_rate_effective), color = teal, fontSize = 11.sp)
                    }
                    Spacer(Modifier.width(22.dp))
                    Column {
                        Box(
                            modifier = Modifier.height(44.dp),
                            contentAlignment = Alignment.CenterStart
                        ) {
                            Text(
                                text(display.listed),
                                color = secondary,
                                fontSize = 14.sp,
                                textDecoration = TextDecoration.LineThrough
                            )
                        }
                        Text(stringResource(R.string.mdl_rate_listed), color = secondary, fontSize = 11.sp)
                    }
                }
            } else {
                Text(
                    text(display.effective),
                    color = if (display.effective is CatalogRate.Missing) secondary else ink,
                    fontSize = if (display.effective is CatalogRate.Missing) 20.sp else 30.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(4.dp))
                Text(stringResource(R.string.mdl_rate_listed), color = secondary, fontSize = 11.sp)
            }
            Spacer(Modifier.height(14.dp))
            Text(
                display.promoNote ?: stringResource(R.string.mdl_rate_note),
                color = secondary,
                fontSize = 11.sp,
                lineHeight = 17.sp
            )
        }
    }
}

@Composable
private fun EffortsCard(entry: ModelCatalogEntry) {
    // When this list is empty, the card shows a single thinking label instead of pills.
    val efforts = catalogEfforts(entry)
    // The default is matched by exact string equality. A default that isn't among the listed
    // efforts is never highlighted.
    val defaultEffort = defaultCatalogEffort(entry)
    AsterCard {
        Column(modifier = Modifier.fillMaxWidth().padding(18.dp)) {
            Text(
                stringResource(R.string.mdl_efforts_title),
                color = ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(14.dp))
            if (efforts.isEmpty()) {
                Text(
                    thinkingLabel(entry),
                    color = ink,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            } else {
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    efforts.forEach { effort ->
                        if (effort == defaultEffort) {
                            StatusPill(
                                stringResource(R.string.mdl_efforts_default, effort),
                                PillKind.Dark,
                                width = 55.dp,
                                height = 29.dp
                            )
                        } else {
                            StatusPill(effort, PillKind.Neutral, width = 55.dp, height = 29.dp)
                        }
                    }
                }
                // In the empty-efforts branch this flag is reported through thinkingLabel instead,
                // as the Switchable case.
                if (entry.canDisableThinking) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        stringResource(R.string.cat_thinking_off_allowed),
                        color = secondary,
                        fontSize = 11.sp
                    )
                }
            }
            Spacer(Modifier.height(14.dp))
            Text(
                stringResource(R.string.mdl_efforts_note),
                color = secondary,
                fontSize = 11.sp,
                lineHeight = 17.sp
            )
        }
    }
}

@Composable
private fun ProbeCard(probe: ModelProbe) {
    AsterCard {
        Column(modifier = Modifier.fillMaxWidth().padding(18.dp)) {
            Text(
                stringResource(R.string.mdl_probe_title),
                color = ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            if (probe.claimed != null) {
                Spacer(Modifier.height(12.dp))
                Text(
                    stringResource(R.string.mdl_probe_claimed, tokenText(probe.claimed)),
                    color = ink,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            if (probe.measured != null) {
                Spacer(Modifier.height(10.dp))
                Text(
                    stringResource(R.string.mdl_probe_measured, tokenText(probe.measured)),
                    color = ink,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Spacer(Modifier.height(10.dp))
            // The colour follows the same checks as verdictText, so any clamped or at-least
            // verdict is teal and an inconclusive one is muted.
            Text(
                verdictText(probe),
                color = if (probe.isClamped || probe.isAtLeast) teal else secondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
            // The null check lets probe.note be passed as a non-null String below; a blank note is
            // skipped.
            if (!probe.note.isNullOrBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(probe.note, color = secondary, fontSize = 11.sp, lineHeight = 17.sp)
            }
            Spacer(Modifier.height(12.dp))
            Text(
                stringResource(R.string.mdl_probe_note),
                color = secondary,
                fontSize = 11.sp,
                lineHeight = 17.sp
            )
        }
    }
}

@Composable
private fun SpecCard(entry: ModelCatalogEntry) {
    // Zero or negative sizes count as not provided. The context length is never null here, while
    // max output may be null.
    val context = entry.contextLength.takeIf { it > 0 }
    val maxOutput = entry.maxOutputTokens?.takeIf { it > 0 }
    AsterCard {
        Column(modifier = Modifier.fillMaxWidth().padding(18.dp)) {
            InfoRow(
                stringResource(R.string.mdl_context),
                context?.let { tokenText(it) } ?: stringResource(R.string.value_not_provided),
                color = if (context == null) secondary else ink,
                fontWeight = if (context == null) FontWeight.Normal else FontWeight.Bold
            )
            Spacer(Modifier.height(14.dp))
            HDivider()
            Spacer(Modifier.height(14.dp))
            InfoRow(
                stringResource(R.string.mdl_max_output),
                maxOutput?.let { tokenText(it) } ?: stringResource(R.string.value_not_provided),
                color = if (maxOutput == null) secondary else ink,
                fontWeight = if (maxOutput == null) FontWeight.Normal else FontWeight.Bold
            )
        }
    }
}

@Composable
private fun ScopeCard() {
    // The text is static, so this card is the same for every model.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(soft)
            .padding(16.dp)
    ) {
        Text(
            stringResource(R.string.mdl_scope_title),
            color = ink,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(8.dp))
        Text(
            stringResource(R.string.mdl_scope_line1),
            color = secondary,
            fontSize = 11.sp,
            lineHeight = 17.sp
        )
        Text(
            stringResource(R.string.mdl_scope_line2),
            color = secondary,
            fontSize = 11.sp,
            lineHeight = 17.sp
        )
    }
}

@Composable
private fun verdictText(probe: ModelProbe): String =
    when {
        // Clamped is checked first, so a probe that is both clamped and at-least reads as clamped.
        probe.isClamped -> stringResource(R.string.mdl_probe_clamped)
        probe.isAtLeast -> stringResource(R.string.mdl_probe_at_least)
        else -> stringResource(R.string.mdl_probe_inconclusive)
    }

@Composable
private fun tokenText(tokens: Long): String =
    stringResource(R.string.mdl_value_tokens, formatCount(tokens))

/**
 * Fallback order: the registry channel's non-blank display name, then the entry's channelName,
 * then its channel key, then domainPrefix, and finally a dash. For example, an unregistered
 * channel "x" with a blank channelName gives "x".
 */
private fun channelLabel(entry: ModelCatalogEntry, registry: ChannelRegistry?): String {
    val channel = registry?.channels?.firstOrNull { it.key == entry.channel }
    if (channel != null) displayLabel(channel)?.let { return it }
    entry.channelName?.takeIf(String::isNotBlank)?.let { return it }
    entry.channel?.takeIf(String::isNotBlank)?.let { return it }
    // This step is reached only when every earlier source is missing or blank.
    val domain = entry.domainPrefix
    return domain.ifEmpty { "\u2014" }
}

/**
 * The registry's non-blank realm wins. Otherwise domainPrefix is used only when it is exactly "cn"
 * or "global". Known realms get localized text, other registry realms such as "eu" are shown as
 * they are, and no realm shows the none string.
 */
@Composable
private fun realmLabel(entry: ModelCatalogEntry, registry: ChannelRegistry?): String {
    val realm = registry?.channels?.firstOrNull { it.key == entry.channel }?.realm?.takeIf(String::isNotBlank)
        ?: entry.domainPrefix.takeIf { it == "cn" || it == "global" }
    return when (realm) {
        "cn" -> stringResource(R.string.cat_realm_cn)
        "global" -> stringResource(R.string.cat_realm_global)
        null -> stringResource(R.string.cat_realm_none)
        else -> realm
    }
}

/**
 * Rates from the entry's credit strings. A promo price makes the promo the effective rate and
 * keeps the listed one beside it; without it the listed rate is the only one.
 */
internal fun rateDisplay(entry: ModelCatalogEntry): CatalogRateDisplay {
    // The listed rate is computed even when a promo replaces it, because the promo layout shows it
    // struck through.
    val listed = catalogRate(entry.credits)
    val promo = entry.promoCredits?.takeIf(String::isNotBlank)
        ?: return CatalogRateDisplay(effective = listed, listed = null, promoLabel = null, promoNote = null)
    return CatalogRateDisplay(
        effective = catalogRate(promo),
        listed = listed,
        promoLabel = entry.promoLabel?.takeIf(String::isNotBlank),
        promoNote = entry.promoNote?.takeIf(String::isNotBlank),
    )
}

/** "0" or "0x" is free; a blank or absent value is missing. */
private fun catalogRate(credits: String?): CatalogRate = when {
    credits.isNullOrBlank() -> CatalogRate.Missing
    // Only a lowercase trailing x is removed before parsing. For example, " 0x " and "0.0" are
    // Free, "1.5x" becomes Provided("1.5x"), and "0X" or "abc" fail to parse as zero and stay
    // Provided with their trimmed text.
    credits.trim().removeSuffix("x").toDoubleOrNull() == 0.0 -> CatalogRate.Free
    else -> CatalogRate.Provided(credits.trim())
}

@Composable
internal fun text(rate: CatalogRate): String = when (rate) {
    is CatalogRate.Provided -> rate.text
    CatalogRate.Free -> stringResource(R.string.cat_rate_free)
    CatalogRate.Missing -> stringResource(R.string.value_not_provided)
}

/** The entry's declared effort levels, blanks dropped. */
internal fun catalogEfforts(entry: ModelCatalogEntry): List<String> =
    entry.supportedEfforts.orEmpty().filter(String::isNotBlank)

/**
 * A blank default is treated as no default, so no pill gets the default styling.
 */
internal fun defaultCatalogEffort(entry: ModelCatalogEntry): String? =
    entry.defaultEffort?.takeIf(String::isNotBlank)

/** How thinking works for a model that declares no effort levels. */
internal fun noEffortThinking(entry: ModelCatalogEntry): NoEffortThinking = when {
    // The switch is checked first, so a model that can disable thinking is Switchable even when
    // supportsReasoning is false. Only models without that switch and without reasoning are
    // NotSupported.
    entry.canDisableThinking -> NoEffortThinking.Switchable
    !entry.supportsReasoning -> NoEffortThinking.NotSupported
    else -> NoEffortThinking.Undeclared
}

@Composable
internal fun thinkingLabel(entry: ModelCatalogEntry): String = when (noEffortThinking(entry)) {
    NoEffortThinking.NotSupported -> stringResource(R.string.cat_thinking_none)
    NoEffortThinking.Switchable -> stringResource(R.string.cat_thinking_switchable)
    NoEffortThinking.Undeclared -> stringResource(R.string.cat_thinking_missing)
}

/** The registry channel's display name, or null when it is blank. */
internal fun displayLabel(channel: ChannelInfo): String? = channel.displayName.takeIf(String::isNotBlank)
