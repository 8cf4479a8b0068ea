/*
 * Renders an account import form for one channel and submits it through the session. The channel's
 * key, provider and realm are resolved into a dispatch that picks either an address-plus-key form
 * or a pasted-JSON form. All form, busy, error, message and result values live in remembered
 * MutableState holders that the screen passes to submitImportAccount, which launches the request
 * on the composition's scope and writes the outcome back. relayFormIssue and cockpitTextIssue
 * re-validate input on every recomposition, and importFailureTone maps a failed PanelError to a
 * headline kind. ImportSubmitBlock and ImportResult then render whatever state results.
 */
package com.milevo.admin.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milevo.admin.R
import com.milevo.admin.data.PanelError
import com.milevo.admin.data.PanelResult
import com.milevo.admin.data.authflow.AuthChannelRef
import com.milevo.admin.data.authflow.ImportDispatch
import com.milevo.admin.data.authflow.ImportFormDispatch
import com.milevo.admin.data.authflow.ImportFormKind
import com.milevo.admin.data.dto.ChannelInfo
import com.milevo.admin.data.dto.CockpitImportResult
import com.milevo.admin.data.dto.RelayImportResult
import com.milevo.admin.ui.AppSession
import com.milevo.admin.ui.asText
import com.milevo.admin.ui.components.AsterCard
import com.milevo.admin.ui.components.EmptyState
import com.milevo.admin.ui.components.InfoRow
import com.milevo.admin.ui.components.OutlineButton
import com.milevo.admin.ui.components.PrimaryButton
import com.milevo.admin.ui.components.ScreenTopBar
import com.milevo.admin.ui.components.SectionTitle
import com.milevo.admin.ui.components.WarningCard
import com.milevo.admin.ui.components.rememberBottomSafePadding
import com.milevo.admin.ui.theme.Danger
import com.milevo.admin.ui.theme.DangerBg
import com.milevo.admin.ui.theme.Ink
import com.milevo.admin.ui.theme.Paper
import com.milevo.admin.ui.theme.Secondary
import com.milevo.admin.ui.theme.Soft
import com.milevo.admin.ui.theme.Teal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/** 一次导入提交的结果：中转导入（新增或刷新）、Cockpit 导入，或失败。 */
internal sealed interface ImportAccountState {
    /**
     * outcome is derived in submitImportAccount from the result's updated flag: true gives
     * Refreshed, false gives Added.
     */
    data class Relay(val outcome: ImportOutcome, val result: RelayImportResult) : ImportAccountState
    data class Cockpit(val result: CockpitImportResult) : ImportAccountState
    /**
     * Unlike Relay and Cockpit, a Failed result keeps the form on screen, and ImportSubmitBlock
     * shows it above the submit button.
     */
    data class Failed(val tone: ImportFailureTone, val error: PanelError) : ImportAccountState
}

/**
 * 导入账号：中转站填地址与密钥，Cockpit 粘贴导出的 JSON；表单由渠道的协议族决定。
 */
@Composable
fun ImportAccountScreen(
    session: AppSession,
    channelKey: String,
    onBack: () -> Unit,
    openAccounts: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Seeded from what the session already holds, so a known channel can render its form on the
    // first frame without waiting for the effect.
    val channelState = remember { mutableStateOf<ChannelInfo?>(session.channelInfo(channelKey)) }
    // Separates "not looked up yet" from "looked up and absent". While false with a null channel
    // the screen shows loading; once true, a null channel falls into the unknown-channel state.
    val registryTriedState = remember { mutableStateOf(false) }
    val textState = remember { mutableStateOf("") }
    val baseState = remember { mutableStateOf("") }
    val keyState = remember { mutableStateOf("") }
    val errorState = remember { mutableStateOf<String?>(null) }
    // Guards against double submission: submitImportAccount returns early while it is true, and
    // the submit button is disabled.
    val busyState = remember { mutableStateOf(false) }
    val resultState = remember { mutableStateOf<ImportAccountState?>(null) }
    // Holds the joined per-entry error lines of a successful Cockpit import; every submit clears
    // it.
    val messageState = remember { mutableStateOf<String?>(null) }

    // 渠道不在注册表中时先加载渠道列表，再写回渠道信息并标记已尝试过注册表。
    LaunchedEffect(channelKey) {
        // Fetch the channel list only when this key is not already known.
        if (session.channelInfo(channelKey) == null) {
            session.loadChannels()
        }
        // Still null if the key is absent after loading.
        channelState.value = session.channelInfo(channelKey)
        // Set even when the channel stays null, but not if loading throws.
        registryTriedState.value = true
    }

    Column(modifier = Modifier.fillMaxSize().background(Paper)) {
        ScreenTopBar(title = stringResource(R.string.aa_import_title), onBack = onBack)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
        ) {
            Spacer(Modifier.height(8.dp))
            val channel = channelState.value
            // Null when the channel is null, and a null dispatch is not Supported, so it takes the
            // unknown-channel branch below.
            val dispatch = channel?.let { ImportFormDispatch.resolve(AuthChannelRef(it.key, it.provider, it.realm)) }
            val result = resultState.value
            // Branch order matters: loading, then an unsupported dispatch, then a finished import.
            // The form is reached only with a Supported dispatch and no success result.
            when {
                channel == null && !registryTriedState.value -> EmptyState(stringResource(R.string.aa_loading))
                dispatch !is ImportDispatch.Supported -> EmptyState(
                    stringResource(R.string.aa_import_channel_unknown),
                    stringResource(R.string.aa_import_channel_unknown_hint),
                    action = { OutlineButton(stringResource(R.string.aa_back), onBack) },
                )
                // A Failed result does not match here, so failures stay on the form. onAgain
                // clears the result and all three inputs but not the error or message holders,
                // which the next submit resets.
                result is ImportAccountState.Relay || result is ImportAccountState.Cockpit -> ImportResult(
                    result,
                    messageState.value,
                    openAccounts,
                    onAgain = {
                        resultState.value = null
                        textState.value = ""
                        baseState.value = ""
                        keyState.value = ""
                    },
                )
                else -> {
                    // Reaching else means dispatch is ImportDispatch.Supported, so kind is read
                    // through a smart cast.
                    val kind = dispatch.kind
                    Text(channel?.displayName.orEmpty(), color = Ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(14.dp))
                    if (kind == ImportFormKind.FieldForm) {
                        val issue = relayFormIssue(baseState.value, keyState.value)
                        val inputValid = issue == null
                        SectionTitle(stringResource(R.string.aa_import_kind_fields))
                        Spacer(Modifier.height(10.dp))
                        ImportFieldLabel(stringResource(R.string.aa_import_base_label))
                        ImportField(baseState, stringResource(R.string.aa_import_base_placeholder), singleLine = true)
                        ImportFieldNote(
                            when (issue) {
                                ImportFormIssue.BaseRequired -> stringResource(R.string.aa_import_base_required)
                                ImportFormIssue.BaseInvalid -> stringResource(R.string.aa_import_base_invalid)
                                else -> null
                            },
                            stringResource(R.string.aa_import_base_hint),
                        )
                        Spacer(Modifier.height(12.dp))
                        ImportFieldLabel(stringResource(R.string.aa_import_key_label))
                        ImportField(keyState, stringResource(R.string.aa_import_key_placeholder), singleLine = true)
                        // The key note turns red only once the base passes, because relayFormIssue
                        // reports base problems before it checks the key.
                        ImportFieldNote(
                            if (issue == ImportFormIssue.KeyRequired) stringResource(R.string.aa_import_key_required) else null,
                            stringResource(R.string.aa_import_key_hint),
                        )
                        // The button stays enabled on invalid input; submitImportAccount ignores
                        // the tap instead.
                        ImportSubmitBlock(session.isPlaintext, result, errorState.value, busyState.value) {
                            // Keep the argument order matching the parameters, because three holders share the type
                            // MutableState<String> and a swap still compiles.
                            submitImportAccount(kind, inputValid, scope, session, textState, baseState, keyState, errorState, busyState, resultState, messageState)
                        }
                    } else {
                        // The whole text is parsed as JSON on each recomposition, and any parse
                        // failure marks it NotJson.
                        val issue = cockpitTextIssue(textState.value)
                        val inputValid = issue == null
                        SectionTitle(stringResource(R.string.aa_import_kind_text))
                        Spacer(Modifier.height(10.dp))
                        WarningCard(
                            title = stringResource(R.string.aa_import_text_warn_title),
                            lines = listOf(stringResource(R.string.aa_import_text_warn_body)),
                        )
                        Spacer(Modifier.height(12.dp))
                        ImportFieldLabel(stringResource(R.string.aa_import_text_label))
                        ImportField(textState, stringResource(R.string.aa_import_text_placeholder), singleLine = false)
                        ImportFieldNote(
                            when (issue) {
                                ImportTextIssue.Required -> stringResource(R.string.aa_import_text_required)
                                ImportTextIssue.NotJson -> stringResource(R.string.aa_import_text_not_json)
                                null -> null
                            },
                            null,
                        )
                        // Same call as the field form; for TextJson the submit reads only
                        // textState.
                        ImportSubmitBlock(session.isPlaintext, result, errorState.value, busyState.value) {
                            submitImportAccount(kind, inputValid, scope, session, textState, baseState, keyState, errorState, busyState, resultState, messageState)
                        }
                    }
                }
            }
            Spacer(Modifier.height(18.dp))
            Text(stringResource(R.string.aa_import_footer), color = Secondary, fontSize = 11.sp, lineHeight = 17.sp)
            Spacer(Modifier.height(rememberBottomSafePadding()))
        }
    }
}

/** 中转表单的第一处问题；地址需 http(s):// 开头且带主机。 */
internal fun relayFormIssue(base: String, key: String): ImportFormIssue? {
    // Only the base is trimmed here, and the key is just checked with isBlank; submitImportAccount
    // trims both before sending.
    val trimmed = base.trim()
    return when {
        trimmed.isEmpty() -> ImportFormIssue.BaseRequired
        !(trimmed.startsWith("http://") || trimmed.startsWith("https://")) ||
            trimmed.substringAfter("://").isBlank() -> ImportFormIssue.BaseInvalid
        // Checked last, so a blank key is reported only after the base passes both checks.
        key.isBlank() -> ImportFormIssue.KeyRequired
        else -> null
    }
}

/** JSON 文本的问题：为空或不是 JSON。 */
internal fun cockpitTextIssue(text: String): ImportTextIssue? = when {
    text.isBlank() -> ImportTextIssue.Required
    // Any well-formed JSON value counts, including a bare number such as 42; the shape is not
    // checked here.
    runCatching { Json.parseToJsonElement(text) }.isFailure -> ImportTextIssue.NotJson
    else -> null
}

/** 失败语气：中转 400 为密钥被拒、502 为探测不通；Cockpit 400 为文本被拒。 */
internal fun importFailureTone(kind: ImportFormKind, error: PanelError): ImportFailureTone = when {
    // Network errors map to Network for either kind, and any other non-ServerError maps to Other
    // before HTTP codes are looked at.
    error is PanelError.NetworkError -> ImportFailureTone.Network
    error !is PanelError.ServerError -> ImportFailureTone.Other
    // error is smart-cast to ServerError from here on. For example, a FieldForm 502 gives
    // ProbeFailed, but a TextJson 502 falls through to Other.
    kind == ImportFormKind.TextJson && error.httpCode == 400 -> ImportFailureTone.TextRejected
    kind == ImportFormKind.FieldForm && error.httpCode == 400 -> ImportFailureTone.Rejected
    kind == ImportFormKind.FieldForm && error.httpCode == 502 -> ImportFailureTone.ProbeFailed
    else -> ImportFailureTone.Other
}

/**
 * 提交导入表单。输入有问题（[inputValid] 为假）或正在提交时不发请求。结果写入 [resultState]；
 * 失败时面板的原话写入 [errorState]，Cockpit 未导入条目的说明写入 [messageState]。
 */
internal fun submitImportAccount(
    kind: ImportFormKind,
    inputValid: Boolean,
    scope: CoroutineScope,
    session: AppSession,
    textState: MutableState<String>,
    baseState: MutableState<String>,
    keyState: MutableState<String>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
    resultState: MutableState<ImportAccountState?>,
    messageState: MutableState<String?>,
) {
    // A tap with invalid input or during a running request does nothing, and no state is reset.
    if (!inputValid || busyState.value) return
    // Set before the launch, so a second tap before the coroutine starts already sees busy and
    // returns.
    busyState.value = true
    // Clearing the previous server detail and Cockpit lines here keeps stale text from showing
    // beside the new result.
    errorState.value = null
    messageState.value = null
    // Runs on the composition's scope, so leaving the screen cancels the request; the finally
    // block still clears busy.
    scope.launch {
        try {
            val outcome: PanelResult<ImportAccountState> = when (kind) {
                // Field values are read and trimmed when the coroutine runs; an Err is returned as
                // it is.
                ImportFormKind.FieldForm -> when (val r = session.importRelay(baseState.value.trim(), keyState.value.trim())) {
                    is PanelResult.Ok -> PanelResult.Ok(
                        ImportAccountState.Relay(if (r.value.updated) ImportOutcome.Refreshed else ImportOutcome.Added, r.value),
                    )
                    is PanelResult.Err -> r
                }
                // The pasted text is sent untrimmed.
                ImportFormKind.TextJson -> when (val r = session.importCockpit(textState.value)) {
                    is PanelResult.Ok -> {
                        // Only a non-empty error list is kept, joined one entry per line. An empty
                        // list leaves the message null, so ImportResult draws no error block.
                        messageState.value = r.value.errors.takeIf { it.isNotEmpty() }?.joinToString("\n")
                        PanelResult.Ok(ImportAccountState.Cockpit(r.value))
                    }
                    is PanelResult.Err -> r
                }
            }
            // On success the written result replaces the form with ImportResult; on failure the
            // form stays and shows the Failed block.
            resultState.value = when (outcome) {
                is PanelResult.Ok -> outcome.value
                is PanelResult.Err -> {
                    // Only a ServerError supplies a detail line; every other error leaves it null.
                    errorState.value = (outcome.error as? PanelError.ServerError)?.serverMessage
                    ImportAccountState.Failed(importFailureTone(kind, outcome.error), outcome.error)
                }
            }
        } finally {
            // In finally, so busy is cleared even if a call throws or the coroutine is cancelled.
            busyState.value = false
        }
    }
}

@Composable
private fun ImportFieldLabel(text: String) {
    Text(text, color = Secondary, fontSize = 12.sp)
    Spacer(Modifier.height(6.dp))
}

@Composable
private fun ImportField(state: MutableState<String>, placeholder: String, singleLine: Boolean) {
    // Multi-line fields get at least 140dp so a pasted JSON block has room; single-line fields
    // size to their content.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = if (singleLine) 0.dp else 140.dp)
            .clip(RoundedCornerShape(11.dp))
            .background(Soft)
            .padding(horizontal = 14.dp, vertical = 15.dp),
    ) {
        // The placeholder is drawn only while the value is empty, so it never overlaps typed text.
        if (state.value.isEmpty()) {
            Text(placeholder, color = Secondary.copy(alpha = 0.7f), fontSize = 14.sp)
        }
        BasicTextField(
            value = state.value,
            onValueChange = { state.value = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = singleLine,
            textStyle = TextStyle(color = Ink, fontSize = 14.sp),
            cursorBrush = SolidColor(Teal),
        )
    }
}

/** 字段下方：有问题时显示问题（红字），否则显示说明。 */
@Composable
private fun ImportFieldNote(issue: String?, hint: String?) {
    // When both are null it returns before drawing anything, including the spacer; an issue takes
    // precedence over the hint.
    val text = issue ?: hint ?: return
    Spacer(Modifier.height(6.dp))
    Text(text, color = if (issue != null) Danger else Secondary, fontSize = 11.sp, lineHeight = 16.sp)
}

@Composable
private fun ImportSubmitBlock(
    plaintext: Boolean,
    result: ImportAccountState?,
    detail: String?,
    busy: Boolean,
    submit: () -> Unit,
) {
    // The warning is shown for both form kinds whenever the session's isPlaintext flag is set.
    if (plaintext) {
        Spacer(Modifier.height(14.dp))
        WarningCard(
            title = stringResource(R.string.aa_import_plain_http_title),
            lines = listOf(stringResource(R.string.aa_import_plain_http_body)),
        )
    }
    if (result is ImportAccountState.Failed) {
        Spacer(Modifier.height(14.dp))
        Column(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(DangerBg).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            val headline = when (result.tone) {
                ImportFailureTone.Rejected -> stringResource(R.string.aa_import_failed_rejected)
                ImportFailureTone.ProbeFailed -> stringResource(R.string.aa_import_failed_probe)
                ImportFailureTone.TextRejected -> stringResource(R.string.aa_import_failed_text)
                // These tones have no specific headline, so the error's own text is used.
                ImportFailureTone.Network, ImportFailureTone.Other -> result.error.asText()
            }
            Text(headline, color = Danger, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // detail is the server's message, skipped when it equals the headline so the same text
            // is not printed twice.
            if (detail != null && detail != headline) Text(detail, color = Danger, fontSize = 12.sp, lineHeight = 18.sp)
        }
    }
    Spacer(Modifier.height(18.dp))
    // While busy, the label switches to the submitting text and the button is disabled.
    PrimaryButton(
        stringResource(if (busy) R.string.aa_import_submitting else R.string.aa_import_submit),
        submit,
        enabled = !busy,
    )
}

@Composable
private fun ImportResult(
    result: ImportAccountState,
    message: String?,
    openAccounts: () -> Unit,
    onAgain: () -> Unit,
) {
    AsterCard {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The screen calls this only for Relay or Cockpit, so the Failed branch just keeps the
            // when exhaustive.
            when (result) {
                is ImportAccountState.Relay -> {
                    // Any outcome other than Added, that is Refreshed, selects the refresh title
                    // and body.
                    val added = result.outcome == ImportOutcome.Added
                    Text(
                        stringResource(if (added) R.string.aa_import_added_title else R.string.aa_import_refreshed_title),
                        color = Ink,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        stringResource(if (added) R.string.aa_import_added_body else R.string.aa_import_refreshed_body),
                        color = Secondary,
                        fontSize = 12.sp,
                    )
                    InfoRow(stringResource(R.string.aa_import_result_host), result.result.host)
                    InfoRow(stringResource(R.string.aa_import_result_uid), result.result.uid)
                    InfoRow(stringResource(R.string.aa_import_result_nickname), result.result.nickname)
                    InfoRow(stringResource(R.string.aa_import_result_models), result.result.models.toString())
                }
                is ImportAccountState.Cockpit -> {
                    Text(stringResource(R.string.aa_import_cockpit_done), color = Ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    InfoRow(stringResource(R.string.aa_import_cockpit_total), result.result.total.toString())
                    InfoRow(stringResource(R.string.aa_import_cockpit_imported), result.result.imported.toString())
                    InfoRow(stringResource(R.string.aa_import_cockpit_skipped), result.result.skipped.toString())
                    // Shown only when submitImportAccount stored at least one error line.
                    message?.let {
                        Text(stringResource(R.string.aa_import_cockpit_errors), color = Danger, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        Text(it, color = Danger, fontSize = 12.sp, lineHeight = 18.sp)
                    }
                }
                is ImportAccountState.Failed -> Unit
            }
        }
    }
    Spacer(Modifier.height(16.dp))
    // Done hands off to openAccounts; the again button runs onAgain, which brings back an empty
    // form.
    PrimaryButton(stringResource(R.string.aa_import_done), openAccounts)
    Spacer(Modifier.height(10.dp))
    OutlineButton(stringResource(R.string.aa_import_again), onAgain)
}
