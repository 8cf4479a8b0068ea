/*
 * Renders the connection page and turns the typed panel address and API key into a call to
 * AppSession.connect. ConnectionScreen creates all form state (address, key, visibility, busy flag
 * and two error slots) and passes the holders themselves to submit, which writes results back into
 * them from a coroutine. A single nullable error text built from the input error, the request
 * error and session.notice drives the red box. While busy is true, both fields, the show/hide
 * toggle, the connect button and the reset box are disabled. SoftField is the shared text-field
 * shell for both inputs.
 */
package com.milevo.admin.ui.screen

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milevo.admin.R
import com.milevo.admin.data.PanelError
import com.milevo.admin.data.PanelResult
import com.milevo.admin.ui.AppSession
import com.milevo.admin.ui.components.BrandMark
import com.milevo.admin.ui.components.PrimaryButton
import com.milevo.admin.ui.components.WarningCard
import com.milevo.admin.ui.components.rememberBottomSafePadding
import com.milevo.admin.ui.resolveErrorText
import com.milevo.admin.ui.theme.danger
import com.milevo.admin.ui.theme.dangerBg
import com.milevo.admin.ui.theme.deep
import com.milevo.admin.ui.theme.ink
import com.milevo.admin.ui.theme.onDeepMuted
import com.milevo.admin.ui.theme.paper
import com.milevo.admin.ui.theme.secondary
import com.milevo.admin.ui.theme.soft
import com.milevo.admin.ui.theme.teal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 连接页：品牌区 + 连接卡片 + 连接记录。 */
@Composable
fun ConnectionScreen(session: AppSession, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The last saved profile is read once per composition and serves two roles: it prefills the
    // address field and it fills the connection-record row near the bottom.
    val last = session.lastProfile

    val initialAddress = last?.baseUrl ?: ""
    // rememberSaveable is keyed on initialAddress, so the field survives recreation, and it
    // restarts from the new baseUrl only if lastProfile's baseUrl changes. With no profile, the
    // field starts as an empty string.
    val address = rememberSaveable(initialAddress) { mutableStateOf(initialAddress) }
    // Unlike the address, the key uses plain remember, so it is not written into saved state and
    // comes back empty after the activity is recreated.
    val apiKey = remember { mutableStateOf("") }
    val keyVisible = remember { mutableStateOf(false) }
    // Only submit's coroutine sets this flag, and its finally block clears it again. Every
    // interactive element checks it.
    val busy = remember { mutableStateOf(false) }
    // Holds finished text from a local failure (empty key, or an IllegalArgumentException from
    // connect). requestError instead holds a PanelError that resolveErrorText turns into text.
    val inputError = remember { mutableStateOf<String?>(null) }
    val requestError = remember { mutableStateOf<PanelError?>(null) }

    // 只有 https:// 地址才不显示明文告警
    val isHttps = address.value.trim().startsWith("https://", ignoreCase = true)
    // When this is null, the red error box below is not drawn at all. Any non-null value shows it
    // as one block of text.
    val displayError = resolveErrorText(inputError.value, requestError.value, session.notice)

    // The whole page scrolls, including the dark hero, so the form stays reachable with the
    // keyboard open on short screens.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(paper)
            .verticalScroll(rememberScrollState()),
    ) {
        // 深色 Hero
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(deep)
                .statusBarsPadding()
                .padding(start = 24.dp, top = 26.dp, end = 24.dp, bottom = 30.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                BrandMark(compact = true)
                Spacer(Modifier.width(14.dp))
                Text(
                    "ASTER",
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp,
                )
            }
            Spacer(Modifier.height(26.dp))
            Text(
                stringResource(R.string.conn_slogan),
                color = Color.White,
                fontSize = 25.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(10.dp))
            Text(stringResource(R.string.conn_slogan_sub), color = onDeepMuted, fontSize = 12.sp)
        }

        Spacer(Modifier.height(15.dp))

        // 表单卡片
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(Color.White)
                .padding(20.dp),
        ) {
            Text(stringResource(R.string.conn_card_title), color = ink, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(18.dp))

            FieldLabel(stringResource(R.string.conn_field_address))
            Spacer(Modifier.height(8.dp))
            // The raw text is stored on every keystroke without trimming. submit also passes it to
            // connect untrimmed; only the https check trims it.
            SoftField(
                value = address.value,
                onValueChange = { address.value = it },
                placeholder = stringResource(R.string.conn_address_hint),
                enabled = !busy.value,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Next),
            )
            Spacer(Modifier.height(8.dp))
            Text(stringResource(R.string.conn_address_scheme_hint), color = secondary, fontSize = 11.sp)

            Spacer(Modifier.height(16.dp))
            FieldLabel(stringResource(R.string.conn_field_key))
            Spacer(Modifier.height(8.dp))
            // The Password keyboard type and PasswordVisualTransformation only mask what is shown.
            // apiKey.value always holds the real characters, so toggling visibility never changes
            // the stored key.
            SoftField(
                value = apiKey.value,
                onValueChange = { apiKey.value = it },
                placeholder = stringResource(R.string.conn_key_hint),
                enabled = !busy.value,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                visualTransformation = if (keyVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                trailing = {
                    Text(
                        stringResource(if (keyVisible.value) R.string.conn_key_hide else R.string.conn_key_show),
                        color = teal,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .clickable(enabled = !busy.value) { keyVisible.value = !keyVisible.value }
                            .padding(horizontal = 4.dp, vertical = 2.dp),
                    )
                },
            )
            Spacer(Modifier.height(10.dp))
            Text(stringResource(R.string.conn_key_note), color = secondary, fontSize = 12.sp)

            // 校验 / 连接错误 / 会话提示都在这里
            if (displayError != null) {
                // This block appears only when displayError is non-null, so the card does not grow
                // on an error-free screen.
                Spacer(Modifier.height(14.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(dangerBg)
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                ) {
                    Text(displayError, color = danger, fontSize = 12.sp, lineHeight = 18.sp)
                }
            }

            Spacer(Modifier.height(16.dp))
            if (isHttps) {
                Text(
                    stringResource(R.string.conn_plaintext_line3),
                    color = secondary,
                    fontSize = 11.sp,
                    lineHeight = 17.sp,
                )
            } else {
                WarningCard(
                    title = stringResource(R.string.conn_plaintext_title),
                    lines = listOf(
                        stringResource(R.string.conn_plaintext_line1),
                        stringResource(R.string.conn_plaintext_line2),
                        stringResource(R.string.conn_plaintext_line3),
                    ),
                    icon = Icons.Filled.Warning,
                )
            }
        }

        Spacer(Modifier.height(22.dp))
        // The state holders are passed as-is so submit can change them. The button is disabled
        // while busy, and submit checks busy as well.
        PrimaryButton(
            text = stringResource(R.string.conn_connect),
            onClick = { submit(session, context, scope, address, apiKey, busy, inputError, requestError) },
            modifier = Modifier.padding(horizontal = 16.dp),
            enabled = !busy.value,
            trailingIcon = Icons.AutoMirrored.Filled.ArrowForward,
        )

        Spacer(Modifier.height(14.dp))
        Text(
            stringResource(R.string.conn_connect_hint),
            color = secondary,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )

        Spacer(Modifier.height(24.dp))

        // 连接记录（单条本地记录）
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(soft)
                .padding(start = 16.dp, top = 14.dp, end = 8.dp, bottom = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column all the width left over after the 40dp reset box.
            Column(modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.conn_record_title), color = ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                // A saved profile reads like "name · baseUrl · label", where isPlaintext chooses
                // between the plaintext and encrypted labels. Without a profile, the empty-record
                // string is shown.
                val recordText = if (last != null) {
                    val scheme = if (last.isPlaintext) {
                        stringResource(R.string.conn_record_plaintext)
                    } else {
                        stringResource(R.string.conn_record_encrypted)
                    }
                    "${last.name} · ${last.baseUrl} · $scheme"
                } else {
                    stringResource(R.string.conn_record_empty)
                }
                Text(recordText, color = secondary, fontSize = 12.sp)
            }
            // The plus box clears only the local form state. It does not touch
            // session.lastProfile, session.notice or keyVisible, so the record text above stays
            // the same.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(enabled = !busy.value) {
                        // Clearing sticks across recompositions, because the rememberSaveable key
                        // (initialAddress) has not changed, so its initializer does not run again.
                        address.value = ""
                        apiKey.value = ""
                        inputError.value = null
                        requestError.value = null
                    },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.Add,
                    contentDescription = stringResource(R.string.conn_record_new),
                    tint = teal,
                    modifier = Modifier.size(20.dp),
                )
            }
        }
        Spacer(Modifier.height(28.dp))
        // Extra bottom space from rememberBottomSafePadding keeps the last row clear of the system
        // navigation area.
        Spacer(Modifier.height(rememberBottomSafePadding()))
    }
}

@Composable
private fun FieldLabel(text: String) {
    Text(text, color = secondary, fontSize = 12.sp)
}

/**
 * The placeholder and the text field are stacked in one Box. The optional trailing slot sits to
 * the right after an 8dp gap.
 */
@Composable
private fun SoftField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    enabled: Boolean,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailing: (@Composable () -> Unit)? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(11.dp))
            .background(soft)
            .padding(start = 14.dp, top = 15.dp, end = 10.dp, bottom = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = Modifier.weight(1f)) {
            // The placeholder is drawn only while the value is empty, beneath the BasicTextField
            // in the same Box. It disappears as soon as one character is typed, even a space.
            if (value.isEmpty()) {
                Text(placeholder, color = secondary.copy(alpha = 0.7f), fontSize = 14.sp)
            }
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
                singleLine = true,
                textStyle = TextStyle(color = ink, fontSize = 14.sp),
                keyboardOptions = keyboardOptions,
                visualTransformation = visualTransformation,
                cursorBrush = SolidColor(teal),
            )
        }
        // When trailing is null, neither the spacer nor the slot is added, so the field uses the
        // full row width.
        if (trailing != null) {
            Spacer(Modifier.width(8.dp))
            trailing()
        }
    }
}

/**
 * 收集页面输入，再统一交给 AppSession.connect 校验。
 */
private fun submit(
    session: AppSession,
    context: Context,
    scope: CoroutineScope,
    address: MutableState<String>,
    apiKey: MutableState<String>,
    busy: MutableState<Boolean>,
    inputError: MutableState<String?>,
    requestError: MutableState<PanelError?>,
) {
    // This returns early while a connect attempt is still running. Without it, a second click
    // could start a parallel connect with the same inputs.
    if (busy.value) return
    inputError.value = null
    requestError.value = null
    // 清掉上次留下的提示，避免它和新的错误混在一起。
    session.consumeNotice()

    // The key is trimmed before checking, so a whitespace-only entry like "  " becomes "" and
    // fails here without launching a coroutine.
    val key = apiKey.value.trim()
    if (key.isEmpty()) {
        inputError.value = context.getString(R.string.conn_error_key_empty)
        return
    }

    // busy turns true only once the coroutine starts. From then until finally runs, the UI stays
    // locked even if connect throws.
    scope.launch {
        busy.value = true
        try {
            // The key is passed trimmed and the address raw. Only a PanelResult.Err result writes
            // requestError; any other result leaves both error slots as the null values set above.
            val fail = session.connect(address.value, key)
            if (fail is PanelResult.Err) {
                requestError.value = fail.error
            }
        } catch (error: IllegalArgumentException) {
            inputError.value = error.message ?: context.getString(R.string.conn_error_address, address.value)
        } finally {
            // busy is cleared on every exit path from the try block, so the fields and button are
            // re-enabled after success, a returned error or a thrown one.
            busy.value = false
        }
    }
}
