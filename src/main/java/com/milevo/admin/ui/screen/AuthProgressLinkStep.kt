package com.milevo.admin.ui.screen

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milevo.admin.R
import com.milevo.admin.data.authflow.AuthFlowPhase
import com.milevo.admin.data.authflow.AuthProtocol
import com.milevo.admin.data.authflow.AuthStart
import com.milevo.admin.ui.components.WarningCard
import com.milevo.admin.ui.theme.Secondary

@Composable
internal fun ColumnScope.AuthProgressLinkStep(
    start: AuthStart,
    protocol: AuthProtocol,
    phase: AuthFlowPhase,
    remainingMs: MutableState<Long>,
    displayName: String,
    linkEnabled: Boolean,
    context: Context,
    clipboard: ClipboardManager,
    showMessage: (String) -> Unit,
    copiedText: String,
    copyFailedText: String,
) {
    UrlBox(start.launchUrl)
    // The device-code block appears only when the start carries a user code.
    start.userCode?.let {
        Spacer(Modifier.height(12.dp))
        DeviceCodeBlock(
            userCode = it,
            remainingText = authCountdownText(remainingMs.value),
        )
    }
    Spacer(Modifier.height(12.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        OpenPageButton(
            stringResource(R.string.ap_open_page, displayName),
            linkEnabled,
            {
                // Fall back to copying the link when it cannot be opened
                if (!launchAuthUrl(context, start.launchUrl)) {
                    // setText can throw, so a failure shows copyFailedText instead of crashing the
                    // click handler.
                    val copied = runCatching {
                        clipboard.setText(AnnotatedString(start.launchUrl))
                    }.isSuccess
                    showMessage(if (copied) copiedText else copyFailedText)
                }
            },
            Modifier.weight(1.15f),
        )
        CopyLinkButton(
            stringResource(R.string.ap_copy_link),
            linkEnabled,
            {
                // Same guarded copy as the open-page fallback, so both buttons report success or
                // failure the same way.
                val copied = runCatching {
                    clipboard.setText(AnnotatedString(start.launchUrl))
                }.isSuccess
                showMessage(if (copied) copiedText else copyFailedText)
            },
            Modifier.weight(1f),
        )
    }
    Spacer(Modifier.height(10.dp))
    Text(
        text = stringResource(R.string.ap_open_hint),
        color = Secondary,
        fontSize = 11.sp,
        lineHeight = 17.sp,
    )
    // The browser warning appears only when a scheme is returned for this protocol.
    authBrowserWarningScheme(protocol)?.let { scheme ->
        Spacer(Modifier.height(10.dp))
        WarningCard(
            title = stringResource(R.string.ap_browser_warning_title),
            lines = listOf(stringResource(R.string.ap_browser_warning_body, scheme)),
            icon = Icons.AutoMirrored.Filled.ArrowForward,
        )
    }
    // The expiry line is shown only in the Waiting phase. Its text resource depends on
    // expiresInSeconds.
    if (phase == AuthFlowPhase.Waiting) {
        Spacer(Modifier.height(10.dp))
        Text(
            text = stringResource(authTtlRes(start.expiresInSeconds), authCountdownText(remainingMs.value)),
            color = Secondary,
            fontSize = 11.sp,
            lineHeight = 17.sp,
        )
    }
}
