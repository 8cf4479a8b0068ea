/*
 * Renders the add-account screen from the session's channel registry. An effect keyed on a reload
 * counter loads the channels and records any failure; the retry button raises the counter so the
 * effect runs again. Once a registry exists, addAccountPlan sorts its channels into three
 * sections, recomputed only when the registry changes. Each section becomes a group of cards, and
 * tapping a card calls onStartLogin or onStartImport with the channel key, depending on the
 * entry's target. Without a registry, the screen shows either an error block with retry or a
 * loading placeholder.
 */
package com.milevo.admin.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milevo.admin.R
import com.milevo.admin.data.PanelError
import com.milevo.admin.data.PanelResult
import com.milevo.admin.data.authflow.AddMethod
import com.milevo.admin.data.authflow.AuthProtocols
import com.milevo.admin.data.authflow.ImportProtocols
import com.milevo.admin.data.dto.ChannelInfo
import com.milevo.admin.ui.AppSession
import com.milevo.admin.ui.asText
import com.milevo.admin.ui.components.AsterCard
import com.milevo.admin.ui.components.AsterErrorBlock
import com.milevo.admin.ui.components.ChevronRight
import com.milevo.admin.ui.components.EmptyState
import com.milevo.admin.ui.components.PillKind
import com.milevo.admin.ui.components.ScreenTopBar
import com.milevo.admin.ui.components.SectionTitle
import com.milevo.admin.ui.components.StatusPill
import com.milevo.admin.ui.components.rememberBottomSafePadding
import com.milevo.admin.ui.theme.Ink
import com.milevo.admin.ui.theme.Paper
import com.milevo.admin.ui.theme.Secondary

/**
 * 「添加账号」：按渠道目录列出官方授权、导入凭据与暂不可添加三组；授权卡进入登录流程，
 * 导入卡进入导入表单，不可添加的卡只说明原因。
 */
@Composable
fun AddAccountScreen(
    session: AppSession,
    goBack: () -> Unit,
    onStartLogin: (String) -> Unit,
    onStartImport: (String) -> Unit,
    showMessage: (String) -> Unit,
) {
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<PanelError?>(null) }
    // Raising this key restarts the LaunchedEffect, which cancels any load still running before
    // starting a new one.
    var reloadKey by remember { mutableIntStateOf(0) }

    // 装载「添加账号」渠道目录，成功时清除错误，失败时记录错误。
    LaunchedEffect(reloadKey) {
        loading.value = true
        // finally clears loading even if loadChannels throws or is cancelled; error then keeps its
        // previous value.
        try {
            // On success the stale error is cleared; on failure the new error replaces it. The
            // registry itself is read from the session below.
            when (val r = session.loadChannels()) {
                is PanelResult.Ok -> error.value = null
                is PanelResult.Err -> error.value = r.error
            }
        } finally { loading.value = false }
    }

    val registry = session.channelRegistry
    Column(modifier = Modifier.fillMaxSize().background(Paper)) {
        // The trailing pill appears only when the session reports plaintext.
        ScreenTopBar(
            title = stringResource(R.string.aa_title),
            onBack = goBack,
            trailing = {
                if (session.isPlaintext) StatusPill(stringResource(R.string.aa_plaintext_pill), PillKind.Warn)
            },
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
        ) {
            Spacer(Modifier.height(8.dp))
            Text(stringResource(R.string.aa_pick_title), color = Ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(stringResource(R.string.aa_pick_hint), color = Secondary, fontSize = 12.sp)
            Spacer(Modifier.height(16.dp))
            // Read once into a local, so both branches of the when test the same value.
            val failure = error.value
            when {
                // The registry is cached by the session, so a failed refresh still shows the last one.
                registry == null && failure != null -> AsterErrorBlock(
                    stringResource(R.string.aa_load_failed) + "\n" + failure.asText(),
                    onRetry = { reloadKey++ },
                )
                // Reached while the first load is still running or has not started yet, since no
                // error has been recorded.
                registry == null -> EmptyState(stringResource(R.string.aa_loading))
                else -> {
                    // remember keyed on the registry recomputes the plan only when a registry that
                    // is not equal to the last one arrives, not on every recomposition.
                    val plan = remember(registry) { addAccountPlan(registry.channels) }
                    if (plan.isEmpty) {
                        EmptyState(stringResource(R.string.aa_empty), stringResource(R.string.aa_empty_hint))
                    } else {
                        // Entries with a null target do nothing even if this is called; cards that
                        // are not clickable are never wired to it at all.
                        val open: (AddChannelEntry) -> Unit = { entry ->
                            when (entry.target) {
                                AddEntryTarget.AuthProgress -> onStartLogin(entry.key)
                                AddEntryTarget.ImportForm -> onStartImport(entry.key)
                                null -> Unit
                            }
                        }
                        // The three groups always come in this order. An empty group draws
                        // nothing, because AddChannelGroup returns before its title.
                        AddChannelGroup(stringResource(R.string.aa_group_official), null, plan.deviceAuth, open)
                        AddChannelGroup(
                            stringResource(R.string.aa_group_import),
                            stringResource(R.string.aa_group_import_desc),
                            plan.formImport,
                            open,
                        )
                        AddChannelGroup(stringResource(R.string.aa_unsupported_title), null, plan.blocked, open)
                    }
                }
            }
            // Sits inside the scrolling column, so the last card can scroll clear of the bottom
            // inset.
            Spacer(Modifier.height(rememberBottomSafePadding()))
        }
    }
}

/**
 * 渠道目录 → 三组卡片。停用或没有可识别添加方式的渠道为「即将支持」；有官方授权协议的进授权组，
 * 有导入表单的进导入组；其余为「暂不支持」。
 */
internal fun addAccountPlan(channels: List<ChannelInfo>): AddAccountPlan {
    // Each channel becomes exactly one entry, so every channel appears in exactly one section.
    // Example: a disabled channel is Planned and Blocked even if it has an auth protocol. An
    // enabled channel with parsed methods, no auth protocol but an import protocol goes to
    // FormImport with target ImportForm and no block. An enabled channel with neither goes to
    // Blocked as Unsupported.
    val entries = channels.map { channel ->
        val methods = AddMethod.parseAll(channel.addMethods)
        val planned = !channel.enabled || methods.isEmpty()
        val section = when {
            planned -> AddAccountSection.Blocked
            // Auth is checked before import, so a provider that has both protocols lands only in
            // DeviceAuth.
            AuthProtocols.forProvider(channel.provider) != null -> AddAccountSection.DeviceAuth
            ImportProtocols.forProvider(channel.provider) != null -> AddAccountSection.FormImport
            else -> AddAccountSection.Blocked
        }
        // A blank display name falls back to the key, so a card title is never empty.
        AddChannelEntry(
            key = channel.key,
            displayName = channel.displayName.ifBlank { channel.key },
            description = channel.description,
            realm = channel.realm,
            methods = methods,
            section = section,
            block = when {
                // Planned is tested first, so a channel that is both disabled and unsupported is
                // reported as Planned.
                planned -> AddAccountBlockKind.Planned
                section == AddAccountSection.Blocked -> AddAccountBlockKind.Unsupported
                else -> null
            },
            target = when (section) {
                AddAccountSection.DeviceAuth -> AddEntryTarget.AuthProgress
                AddAccountSection.FormImport -> AddEntryTarget.ImportForm
                AddAccountSection.Blocked -> null
            },
        )
    }
    // filter keeps the input order, so cards within each group follow the registry's channel
    // order.
    return AddAccountPlan(
        deviceAuth = entries.filter { it.section == AddAccountSection.DeviceAuth },
        formImport = entries.filter { it.section == AddAccountSection.FormImport },
        blocked = entries.filter { it.section == AddAccountSection.Blocked },
    )
}

@Composable
private fun AddChannelGroup(
    title: String,
    description: String?,
    entries: List<AddChannelEntry>,
    open: (AddChannelEntry) -> Unit,
) {
    // Returning early skips the title, the description and both spacers, so an empty group leaves
    // no gap.
    if (entries.isEmpty()) return
    SectionTitle(title)
    if (description != null) {
        Spacer(Modifier.height(4.dp))
        Text(description, color = Secondary, fontSize = 11.sp, lineHeight = 16.sp)
    }
    Spacer(Modifier.height(10.dp))
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        entries.forEach { entry -> AddChannelCard(entry, open) }
    }
    Spacer(Modifier.height(22.dp))
}

@Composable
private fun AddChannelCard(entry: AddChannelEntry, open: (AddChannelEntry) -> Unit) {
    // A null onClick gives a card that cannot be tapped, used for entries that are not clickable.
    AsterCard(onClick = if (entry.clickable) ({ open(entry) }) else null) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(entry.displayName, color = Ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    // A null or blank realm shows no pill and no spacer.
                    entry.realm?.takeIf { it.isNotBlank() }?.let {
                        Spacer(Modifier.width(8.dp))
                        StatusPill(it, PillKind.Neutral, height = 20.dp)
                    }
                }
                if (entry.description.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(entry.description, color = Secondary, fontSize = 12.sp, lineHeight = 17.sp)
                }
                if (entry.methods.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    // Labels follow the order returned by parseAll and are joined with " · ".
                    // stringResource works inside map because map is inline.
                    Text(
                        entry.methods.map { stringResource(addMethodLabel(it)) }.joinToString(" · "),
                        color = Secondary,
                        fontSize = 11.sp,
                    )
                }
                // Blocked cards say why instead of navigating.
                entry.block?.let { block ->
                    Spacer(Modifier.height(6.dp))
                    // Planned entries get aa_unsupported_hint; Unsupported entries get
                    // aa_unsupported_web_note.
                    Text(
                        stringResource(
                            if (block == AddAccountBlockKind.Planned) R.string.aa_unsupported_hint else R.string.aa_unsupported_web_note,
                        ),
                        color = Secondary,
                        fontSize = 11.sp,
                        lineHeight = 16.sp,
                    )
                }
            }
            Spacer(Modifier.width(10.dp))
            // The chevron appears only when there is no block, matching the cards that navigate.
            when (entry.block) {
                AddAccountBlockKind.Planned -> StatusPill(stringResource(R.string.aa_planned), PillKind.Neutral)
                AddAccountBlockKind.Unsupported -> StatusPill(stringResource(R.string.aa_unsupported_title), PillKind.Neutral)
                null -> ChevronRight()
            }
        }
    }
}

/**
 * Because this when is an expression with no else branch, it must cover every AddMethod case.
 * Adding a new method therefore will not compile until it is given a label here.
 */
private fun addMethodLabel(method: AddMethod): Int = when (method) {
    AddMethod.OAuthDevice -> R.string.aa_method_oauth_device
    AddMethod.OAuthWeb -> R.string.aa_method_oauth_web
    AddMethod.JsonImport -> R.string.aa_method_json_import
    AddMethod.UrlPaste -> R.string.aa_method_url_paste
    AddMethod.GuidePage -> R.string.aa_method_guide_page
}
