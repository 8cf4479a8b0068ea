/*
 * Builds the form for creating a portal user with a name, optional budget, rate and concurrency
 * limits, and an optional set of allowed models. On submit, validatePersonForm turns the text
 * fields into a payload or stops at the first issue, which is shown under the form. A valid
 * payload goes to createPerson in a coroutine tied to the screen, and submitting disables the
 * button until it returns. Success hands a KeyReceipt to onCreate, and failure shows a message and
 * keeps the form. Model choices are kept as ids with the channel prefix removed, picked in a
 * dialog built from the shared catalog, which is fetched once on entry if it is missing.
 */
package com.milevo.admin.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milevo.admin.R
import com.milevo.admin.data.ModelCatalogCache
import com.milevo.admin.data.PanelResult
import com.milevo.admin.data.dto.PortalUserCreateResponse
import com.milevo.admin.ui.asText
import com.milevo.admin.ui.components.AsterCard
import com.milevo.admin.ui.components.ChevronRight
import com.milevo.admin.ui.components.PrimaryButton
import com.milevo.admin.ui.components.ScreenTopBar
import com.milevo.admin.ui.theme.Danger
import com.milevo.admin.ui.theme.Ink
import com.milevo.admin.ui.theme.Paper
import com.milevo.admin.ui.theme.Secondary
import com.milevo.admin.ui.theme.Teal
import kotlinx.coroutines.launch

/**
 * Checks the create form. Blank budget and limits mean unlimited (null); an empty model choice
 * means all models (null). The first problem found is the one reported.
 */
internal fun validatePersonForm(
    name: String,
    budget: String,
    rpmLimit: String,
    maxConcurrent: String,
    models: Set<String>,
): PersonFormValidation {
    // The trimmed name is both what is checked and what is sent.
    val trimmedName = name.trim()
    if (trimmedName.isEmpty()) return PersonFormValidation.Blocked(PersonFormIssue.NameRequired)
    // " 12.5 " gives 12.5, a blank gives null, and "-1", "abc", "NaN" or "Infinity" all give
    // BudgetInvalid, since NaN fails the >= 0 check.
    val budgetValue = budget.trim().takeIf { it.isNotEmpty() }?.let {
        it.toDoubleOrNull()?.takeIf { v -> v >= 0.0 && !v.isInfinite() }
            ?: return PersonFormValidation.Blocked(PersonFormIssue.BudgetInvalid)
    }
    // "0" is accepted, while "1.5", "-3" or a value too large for Int such as "99999999999" gives
    // LimitsInvalid.
    val rpmValue = rpmLimit.trim().takeIf { it.isNotEmpty() }?.let {
        it.toIntOrNull()?.takeIf { v -> v >= 0 } ?: return PersonFormValidation.Blocked(PersonFormIssue.LimitsInvalid)
    }
    // Reports the same issue as the rpm field, so the message does not say which limit is wrong.
    val concurrentValue = maxConcurrent.trim().takeIf { it.isNotEmpty() }?.let {
        it.toIntOrNull()?.takeIf { v -> v >= 0 } ?: return PersonFormValidation.Blocked(PersonFormIssue.LimitsInvalid)
    }
    // An empty selection becomes null rather than an empty list; a non-empty one is sent in the
    // set's iteration order.
    return PersonFormValidation.Ready(
        PersonFormPayload(
            name = trimmedName,
            budget = budgetValue,
            rpmLimit = rpmValue,
            maxConcurrent = concurrentValue,
            models = models.takeIf { it.isNotEmpty() }?.toList(),
        ),
    )
}

/** The message for a form issue. */
private fun PersonFormIssue.messageRes(): Int = when (this) {
    // Each issue maps to one message resource; the when is exhaustive, so a new issue needs an
    // entry here.
    PersonFormIssue.NameRequired -> R.string.pu_crt_name_required
    PersonFormIssue.BudgetInvalid -> R.string.pu_invalid_budget
    PersonFormIssue.LimitsInvalid -> R.string.pu_invalid_limits
}

/**
 * 创建门户用户：名称、额度、限流与可用模型。
 *
 * 提交经 [createPerson] 发出；成功后把一次性密钥回执交给 [onCreate]，失败时经 [onMessage] 提示并留在本页。
 * 模型从共享目录 [models] 中勾选，目录未加载时进入页面即经 [refreshModels] 拉取。
 */
@Composable
internal fun CreatePersonScreen(
    createPerson: suspend (PersonFormPayload) -> PanelResult<PortalUserCreateResponse>,
    onBack: () -> Unit,
    onCreate: (KeyReceipt) -> Unit,
    models: ModelCatalogCache.Snapshot,
    refreshModels: suspend () -> PanelResult<ModelCatalogCache.Snapshot>,
    onMessage: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Captured so the coroutine can format the failure message with getString after suspending.
    val context = LocalContext.current
    // Tied to this composition, so leaving the screen cancels a pending create; the finally block
    // still runs.
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val budget = remember { mutableStateOf("") }
    val rpm = remember { mutableStateOf("") }
    val concurrent = remember { mutableStateOf("") }
    // Holds bare model ids, as produced by stripChannelPrefix in the dialog.
    val selected = remember { mutableStateOf<Set<String>>(emptySet()) }
    val pickingModels = remember { mutableStateOf(false) }
    // Cleared only when validation passes, so an old issue stays visible until a valid submit.
    val issue = remember { mutableStateOf<PersonFormIssue?>(null) }
    // Disables the submit button while a create call is in flight, which blocks a second submit.
    val submitting = remember { mutableStateOf(false) }

    // Runs once on entry; the returned result is discarded, so a fetched catalog reaches this
    // screen only through a later models argument.
    LaunchedEffect(Unit) {
        if (models.catalog == null) refreshModels()
    }

    // Top bar over a scrolling column of fields, the models row, issue text, footer notes and the
    // submit button.
    Column(modifier = modifier.fillMaxSize().background(Paper)) {
        ScreenTopBar(title = stringResource(R.string.pu_create), onBack = onBack)
        Column(
            modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
        ) {
            Text(stringResource(R.string.pu_crt_subtitle), color = Secondary, fontSize = 12.sp)
            Spacer(Modifier.height(14.dp))
            AsterCard {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Each field writes its raw text into state; parsing happens only at submit
                    // time in validatePersonForm.
                    PersonFormField(stringResource(R.string.pu_crt_name_label), name.value, { name.value = it }, placeholder = stringResource(R.string.pu_name_hint))
                    PersonFormField(stringResource(R.string.pu_field_budget), budget.value, { budget.value = it }, suffix = stringResource(R.string.pu_unit_credits), keyboardType = KeyboardType.Decimal)
                    PersonFormField(stringResource(R.string.pu_field_rpm), rpm.value, { rpm.value = it }, suffix = stringResource(R.string.pu_unit_rpm), keyboardType = KeyboardType.Number)
                    PersonFormField(stringResource(R.string.pu_field_concurrent), concurrent.value, { concurrent.value = it }, suffix = stringResource(R.string.pu_unit_concurrent), keyboardType = KeyboardType.Number)
                }
            }
            Spacer(Modifier.height(12.dp))
            // 可用模型：未勾选即全部模型。
            AsterCard(onClick = { pickingModels.value = true }) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(stringResource(R.string.pu_field_models), color = Ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.weight(1f))
                    // Shows the "all models" label for an empty selection, otherwise the count of
                    // chosen ids.
                    Text(
                        text = if (selected.value.isEmpty()) {
                            stringResource(R.string.pu_models_all)
                        } else {
                            stringResource(R.string.pu_models_selected, selected.value.size)
                        },
                        color = Teal,
                        fontSize = 13.sp,
                    )
                    Spacer(Modifier.width(6.dp))
                    ChevronRight()
                }
            }
            // Shown between the models card and the footer, only while an issue is set.
            issue.value?.let {
                Spacer(Modifier.height(12.dp))
                Text(stringResource(it.messageRes()), color = Danger, fontSize = 12.sp)
            }
            Spacer(Modifier.height(16.dp))
            Text(stringResource(R.string.pu_crt_footer), color = Secondary, fontSize = 12.sp, lineHeight = 18.sp)
            Text(stringResource(R.string.pu_crt_footer_note), color = Secondary, fontSize = 12.sp, lineHeight = 18.sp)
            Spacer(Modifier.height(16.dp))
            // The label and enabled state both follow submitting, so the button reads as in
            // progress while disabled.
            PrimaryButton(
                text = stringResource(if (submitting.value) R.string.pu_crt_submitting else R.string.pu_crt_submit),
                enabled = !submitting.value,
                onClick = {
                    when (val validation = validatePersonForm(name.value, budget.value, rpm.value, concurrent.value, selected.value)) {
                        is PersonFormValidation.Blocked -> issue.value = validation.issue
                        is PersonFormValidation.Ready -> {
                            // The issue is cleared before the call, so any failure here is
                            // reported through onMessage instead.
                            issue.value = null
                            submitting.value = true
                            scope.launch {
                                try {
                                    // A missing user in the response falls back to the submitted
                                    // name and a uid of 0L, and isReset is false because this is a
                                    // creation.
                                    when (val result = createPerson(validation.payload)) {
                                        is PanelResult.Ok -> onCreate(
                                            KeyReceipt(
                                                subjectName = result.value.user?.name ?: validation.payload.name,
                                                plaintextKey = result.value.key,
                                                isReset = false,
                                                subjectUid = result.value.user?.uid ?: 0L,
                                            ),
                                        )
                                        is PanelResult.Err -> onMessage(context.getString(R.string.pu_crt_failed, result.error.asText(context)))
                                    }
                                } finally {
                                    // Runs on success, failure, an exception or cancellation, so
                                    // the button is always re-enabled.
                                    submitting.value = false
                                }
                            }
                        }
                    }
                },
            )
            Spacer(Modifier.height(28.dp))
        }
    }

    // The selection is updated live while the dialog is open; closing it only hides the dialog.
    if (pickingModels.value) {
        // Toggling adds a missing id or removes a present one, so a second tap undoes the first.
        ModelChoiceDialog(
            models = models,
            selected = selected.value,
            onToggle = { id -> selected.value = if (id in selected.value) selected.value - id else selected.value + id },
            onDone = { pickingModels.value = false },
        )
    }
}

/** 单行输入框：标签、可选占位与单位后缀。 */
@Composable
private fun PersonFormField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String? = null,
    suffix: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    // Single-line field whose keyboard type hints at numbers for the budget and limit fields; it
    // does not restrict input.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it) } },
        suffix = suffix?.let { { Text(it) } },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
    )
}

/** 模型勾选：目录中的模型按裸名勾选；目录为空时提示。 */
@Composable
private fun ModelChoiceDialog(
    models: ModelCatalogCache.Snapshot,
    selected: Set<String>,
    onToggle: (String) -> Unit,
    onDone: () -> Unit,
) {
    // Deduplicated by bare id, keeping the first entry, so the same model under two channel
    // prefixes is listed once.
    val entries = models.catalog?.models.orEmpty().distinctBy { stripChannelPrefix(it.id) }
    AlertDialog(
        onDismissRequest = onDone,
        confirmButton = { TextButton(onClick = onDone) { Text(stringResource(R.string.pu_crt_models_done), color = Teal) } },
        title = { Text(stringResource(R.string.pu_field_models), fontSize = 16.sp, fontWeight = FontWeight.Bold) },
        text = {
            Column(modifier = Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                // A missing or empty catalog shows only this notice, and the list below adds
                // nothing.
                if (entries.isEmpty()) {
                    Text(stringResource(R.string.pu_aml_empty), color = Secondary, fontSize = 13.sp)
                }
                // Both the row and its checkbox toggle the same bare id, so tapping either one has
                // the same effect.
                entries.forEach { m ->
                    val bare = stripChannelPrefix(m.id)
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { onToggle(bare) },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(checked = bare in selected, onCheckedChange = { onToggle(bare) })
                        // Falls back to the bare id when the catalog name is blank.
                        Text(m.name.ifBlank { bare }, color = Ink, fontSize = 14.sp)
                    }
                }
            }
        },
    )
}
