/*
 * Renders the "more" screen: a fixed top bar above a scrolling column that holds the
 * current-connection card, one card of six tool links, a settings card and a footnote. Each tool
 * row only invokes the callback passed in, so the caller decides where navigation goes. One
 * remembered boolean drives the disconnect dialog: the connection card sets it, the settings rows
 * receive it as a state object, and the dialog's buttons and dismissal clear it. Confirming clears
 * the flag before calling the session's disconnect in a coroutine. The two row layouts are
 * internal, so other files in the module can use them.
 */
package com.milevo.admin.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milevo.admin.R
import com.milevo.admin.ui.AppSession
import com.milevo.admin.ui.components.AsterCard
import com.milevo.admin.ui.components.ChevronRight
import com.milevo.admin.ui.components.DeepCard
import com.milevo.admin.ui.components.HDivider
import com.milevo.admin.ui.components.PillKind
import com.milevo.admin.ui.components.ScreenTopBar
import com.milevo.admin.ui.components.SectionTitle
import com.milevo.admin.ui.components.StatusPill
import com.milevo.admin.ui.theme.amber
import com.milevo.admin.ui.theme.ink
import com.milevo.admin.ui.theme.onDeepLabel
import com.milevo.admin.ui.theme.onDeepMuted
import com.milevo.admin.ui.theme.paper
import com.milevo.admin.ui.theme.secondary
import com.milevo.admin.ui.theme.teal
import kotlinx.coroutines.launch

/**
 * 更多：当前连接深色卡、工具入口、设置入口，以及点击连接卡弹出的断开连接弹窗。
 */
@Composable
fun MoreScreen(
    session: AppSession,
    onOpenRunLog: () -> Unit,
    onOpenCatalog: () -> Unit,
    onOpenConfig: () -> Unit,
    onOpenTasks: () -> Unit,
    onOpenPackages: () -> Unit,
    onOpenBatch: () -> Unit,
    onOpenUpdate: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // This scope is used only by the dialog's confirm button, so the suspending disconnect call
    // does not block the click handler.
    val scope = rememberCoroutineScope()
    // Profile may be null; every use below falls back to an empty string, so with no profile the
    // card and dialog show blank text rather than failing.
    val profile = session.profile
    // Kept with remember, not rememberSaveable, so the flag survives recomposition but resets to
    // false if the activity is recreated.
    val showDisconnect = remember { mutableStateOf(false) }

    // 顶栏 + paper 整屏底色
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(paper),
    ) {
        ScreenTopBar(title = stringResource(id = R.string.more_title))
        // weight(1f) gives this column only the height left under the top bar, so the bar stays
        // fixed and only the content below scrolls.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
        ) {
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = stringResource(id = R.string.more_subtitle),
                color = secondary,
                fontSize = 12.sp,
            )
            Spacer(modifier = Modifier.height(14.dp))
            // Name falls back in order: a non-blank profile name, then baseUrl, then "". For
            // example, a name of "   " fails takeIf, so the card title shows the base URL instead.
            ConnectionCard(
                name = profile?.name?.takeIf { it.isNotBlank() } ?: profile?.baseUrl ?: "",
                address = profile?.baseUrl ?: "",
                plaintext = session.isPlaintext,
                onClick = { showDisconnect.value = true },
            )

            Spacer(modifier = Modifier.height(24.dp))
            SectionTitle(stringResource(id = R.string.more_section_tools))
            Spacer(modifier = Modifier.height(12.dp))
            // 6 个工具入口合并为 1 张 AsterCard，行间用 HDivider 分隔
            AsterCard {
                Column {
                    MoreLinkRow(stringResource(id = R.string.more_row_logs), stringResource(id = R.string.more_row_logs_desc), onOpenRunLog)
                    // The 20dp start and end insets match MoreLinkRow's horizontal padding, so
                    // dividers line up with the row text. Dividers go only between rows: six rows,
                    // five dividers, none after the last.
                    HDivider(modifier = Modifier.padding(start = 20.dp, end = 20.dp))
                    MoreLinkRow(stringResource(id = R.string.more_row_catalog), stringResource(id = R.string.more_row_catalog_desc), onOpenCatalog)
                    HDivider(modifier = Modifier.padding(start = 20.dp, end = 20.dp))
                    MoreLinkRow(stringResource(id = R.string.more_row_config), stringResource(id = R.string.more_row_config_desc), onOpenConfig)
                    HDivider(modifier = Modifier.padding(start = 20.dp, end = 20.dp))
                    MoreLinkRow(stringResource(id = R.string.more_row_tasks), stringResource(id = R.string.more_row_tasks_desc), onOpenTasks)
                    HDivider(modifier = Modifier.padding(start = 20.dp, end = 20.dp))
                    MoreLinkRow(stringResource(id = R.string.more_row_packages), stringResource(id = R.string.more_row_packages_desc), onOpenPackages)
                    HDivider(modifier = Modifier.padding(start = 20.dp, end = 20.dp))
                    MoreLinkRow(stringResource(id = R.string.more_row_batch), stringResource(id = R.string.more_row_batch_desc), onOpenBatch)
                }
            }

            Spacer(modifier = Modifier.height(24.dp))
            SectionTitle(stringResource(id = R.string.more_section_settings))
            Spacer(modifier = Modifier.height(12.dp))
            // 连接与应用更新入口
            AsterCard {
                // This passes the MutableState itself rather than a callback, so code inside can
                // read or set the same flag that controls the dialog below.
                ConnectionAndUpdateRows(
                    onOpenUpdate = onOpenUpdate,
                    showDisconnectDialog = showDisconnect,
                )
            }

            Spacer(modifier = Modifier.height(20.dp))
            Text(
                text = stringResource(id = R.string.more_scope),
                color = secondary,
                fontSize = 11.sp,
            )
            Spacer(modifier = Modifier.height(28.dp))
        }
    }

    // The dialog sits outside the scrolling column and exists only while the flag is true.
    // onDismissRequest, the handler for back presses and outside taps, resets the flag so the
    // dialog can be reopened later.
    if (showDisconnect.value) {
        AlertDialog(
            onDismissRequest = { showDisconnect.value = false },
            title = { Text(stringResource(id = R.string.ov_connection_title)) },
            text = {
                Column {
                    // This repeats the address from the card so the user sees which endpoint they
                    // are about to disconnect from. It stays empty when there is no profile.
                    Text(profile?.baseUrl ?: "", color = ink, fontSize = 13.sp)
                    // isPlaintext is read again here rather than reusing the card's value. Both
                    // reads happen at composition time.
                    if (session.isPlaintext) {
                        // 明文连接时以 amber 提示
                        Spacer(modifier = Modifier.height(10.dp))
                        Text(
                            text = stringResource(id = R.string.ov_connection_plaintext_note),
                            color = amber,
                            fontSize = 12.sp,
                            lineHeight = 18.sp,
                        )
                    }
                    Spacer(modifier = Modifier.height(10.dp))
                    Text(
                        text = stringResource(id = R.string.ov_disconnect_message),
                        color = secondary,
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    showDisconnect.value = false
                    scope.launch {
                        // The flag is cleared before the coroutine starts, so the dialog closes at
                        // once and does not wait for disconnect to finish.
                        session.disconnect()
                    }
                }) { Text(stringResource(id = R.string.ov_disconnect)) }
            },
            dismissButton = {
                TextButton(onClick = { showDisconnect.value = false }) { Text(stringResource(id = R.string.ov_cancel)) }
            },
        )
    }
}

/**
 * 当前连接深色卡：名称、地址，明文连接时显示警告标签；点击打开断开连接弹窗。
 */
@Composable
private fun ConnectionCard(
    name: String,
    address: String,
    plaintext: Boolean,
    onClick: () -> Unit,
) {
    // DeepCard gets the click handler, so a tap anywhere on the card opens the disconnect dialog.
    DeepCard(onClick = onClick) {
        Column(modifier = Modifier.fillMaxWidth().padding(20.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = stringResource(id = R.string.more_current_connection),
                    color = onDeepLabel,
                    fontSize = 12.sp,
                )
                // The weighted spacer takes the free width and pushes the warning pill to the
                // right edge. Without a pill, the label simply stays on the left.
                Spacer(modifier = Modifier.weight(1f))
                // The pill has a fixed 84 by 28 dp size and is added only for plaintext sessions,
                // so the row height does not depend on the label's text length.
                if (plaintext) {
                    StatusPill(
                        text = stringResource(id = R.string.ov_pill_plaintext),
                        kind = PillKind.Warn,
                        width = 84.dp,
                        height = 28.dp,
                    )
                }
            }
            Spacer(modifier = Modifier.height(10.dp))
            Text(name, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(6.dp))
            Text(address, color = onDeepMuted, fontSize = 12.sp)
        }
    }
}

/**
 * 可点击的入口行：标题 + 副标题 + 右侧 `ChevronRight`。
 */
@Composable
internal fun MoreLinkRow(
    title: String,
    description: String,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the tap target and ripple cover the whole padded row, not
    // just the text area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted text column is measured after the chevron and its spacer, so long titles or
        // descriptions wrap inside the remaining width instead of pushing the chevron off screen.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(5.dp))
            Text(description, color = secondary, fontSize = 11.sp)
        }
        Spacer(modifier = Modifier.width(10.dp))
        ChevronRight()
    }
}

/**
 * Builds a display-only row with a bold label on the left and a teal value on the right. It has no
 * click handling and uses 18dp vertical padding, compared with 15dp in MoreLinkRow.
 */
@Composable
internal fun MoreValueRow(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // The weighted spacer fills the gap so the value is pinned to the right edge, whatever the
        // label's length.
        Spacer(modifier = Modifier.weight(1f))
        Text(value, color = teal, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}
