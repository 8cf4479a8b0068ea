/*
 * Turns each PanelError kind into a one-line message from string resources, with a Compose variant
 * that takes its Context from LocalContext. resolveErrorText then picks which message the
 * connection screen shows. A server message appears only for key and server errors, and only when
 * it is not blank.
 */
package com.milevo.admin.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.milevo.admin.R
import com.milevo.admin.data.PanelError

/** 把 [PanelError] 转成给人看的一句话。 */
fun PanelError.asText(context: Context): String = when (this) {
    // The NetworkError and BadResponse details are not shown, so those texts are fixed.
    PanelError.NotConfigured -> context.getString(R.string.conn_error_not_configured)
    is PanelError.NetworkError -> context.getString(R.string.conn_error_network)
    is PanelError.AuthInvalid -> serverMessage?.takeIf { it.isNotBlank() }
        ?.let { context.getString(R.string.conn_error_key_invalid_with_msg, it) }
        ?: context.getString(R.string.conn_error_key_invalid)
    is PanelError.ServerError ->
        context.getString(R.string.conn_error_server, httpCode, serverMessage?.takeIf { it.isNotBlank() } ?: "")
    is PanelError.BadResponse -> context.getString(R.string.conn_error_bad_response)
    is PanelError.Unsupported -> context.getString(R.string.err_unsupported, reason)
}

/** Composable 版本：取当前 Context。 */
@Composable
fun PanelError.asText(): String = asText(LocalContext.current)

/** 连接页红框文案：输入错误优先，其次请求错误，最后会话提示；都没有时为 null。 */
@Composable
fun resolveErrorText(inputError: String?, requestError: PanelError?, notice: String?): String? =
    inputError ?: requestError?.asText() ?: notice
