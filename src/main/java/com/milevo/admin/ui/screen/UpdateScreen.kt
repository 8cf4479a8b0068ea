/*
 * Drives an in-app update flow: it checks a server manifest against the build's version code,
 * downloads the package into app-specific external storage and hands it to the system installer. A
 * single remembered UpdateUiState value drives both the status card and the one action button.
 * Each local action (check, download, cancelDownload, install) writes that state. The button shown
 * comes from primaryAction, so the steps run in order: check, then download, then install, with
 * cancel or retry in between. Background work runs in the composition's coroutine scope, so it is
 * tied to the screen's lifetime.
 */
package com.milevo.admin.ui.screen

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.milevo.admin.R
import com.milevo.admin.data.PanelResult
import com.milevo.admin.data.update.UpdateClient
import com.milevo.admin.data.update.UpdateManifest
import com.milevo.admin.ui.AppSession
import com.milevo.admin.ui.asText
import com.milevo.admin.ui.components.AsterCard
import com.milevo.admin.ui.components.KvText
import com.milevo.admin.ui.components.OutlineButton
import com.milevo.admin.ui.components.PrimaryButton
import com.milevo.admin.ui.components.ScreenTopBar
import com.milevo.admin.ui.components.SectionTitle
import com.milevo.admin.ui.theme.ink
import com.milevo.admin.ui.theme.paper
import com.milevo.admin.ui.theme.secondary
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Version code of the running build, compared against the server manifest.
private const val CURRENT_VERSION_CODE = 202

/**
 * Maps each state to the single button shown. Checking maps to null, so no button appears while a
 * check is running and a second check cannot be started. Idle and UpToDate both offer a fresh
 * check.
 */
fun UpdateUiState.primaryAction(): UpdateAction? = when (this) {
    is UpdateUiState.Idle, is UpdateUiState.UpToDate -> UpdateAction.CHECK
    is UpdateUiState.Failed -> UpdateAction.RETRY
    is UpdateUiState.Available -> UpdateAction.DOWNLOAD
    is UpdateUiState.Downloading -> UpdateAction.CANCEL
    is UpdateUiState.Checking -> null
    is UpdateUiState.Ready -> UpdateAction.INSTALL
}

/**
 * Returns a fraction only while downloading with a known, positive total. For example, 5 MB of 20
 * MB gives 0.25. The clamp keeps the value at 1.0 if the received bytes exceed the reported total.
 * A null result makes the caller show an indeterminate bar.
 */
fun UpdateUiState.progressFraction(): Float? {
    val downloading = this as? UpdateUiState.Downloading ?: return null
    val total = downloading.total?.takeIf { it > 0 } ?: return null
    return (downloading.bytes.toDouble() / total.toDouble()).coerceIn(0.0, 1.0).toFloat()
}

/**
 * Uses binary megabytes and one decimal place, so 1572864 bytes becomes "1.5 MB". The number is
 * formatted with the default locale.
 */
fun formatMegaBytes(bytes: Long): String = "%.1f MB".format(bytes / 1024.0 / 1024.0)

// Requires twice the package size to be free.
fun hasEnoughSpace(usableSpace: Long, size: Long): Boolean = usableSpace >= size * 2

/**
 * All flow state lives in remember blocks, so it survives recomposition but resets when the screen
 * leaves composition.
 */
@Composable
fun UpdateScreen(
    session: AppSession,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val client = remember { UpdateClient() }
    val state = remember { mutableStateOf<UpdateUiState>(UpdateUiState.Idle) }
    // Holds the running download so cancelDownload can stop it. It stays null until a download
    // starts.
    val downloadJob = remember { mutableStateOf<Job?>(null) }
    // This may be null when external storage is unavailable; download checks for that before
    // writing anything.
    val updatesDir = remember { context.getExternalFilesDir("updates") }
    // Prefers the active profile's server and falls back to the last one used. If both are
    // missing, check and download return without changing state, so the button appears to do
    // nothing.
    val baseUrl = session.profile?.baseUrl ?: session.lastProfile?.baseUrl

    fun check() {
        val url = baseUrl ?: return
        scope.launch {
            // Checking is set first so the button disappears before the network call suspends.
            state.value = UpdateUiState.Checking
            state.value = when (val result = client.fetchManifest(url)) {
                is PanelResult.Ok -> if (result.value.isNewerThan(CURRENT_VERSION_CODE)) {
                    UpdateUiState.Available(result.value)
                } else {
                    UpdateUiState.UpToDate(result.value)
                }
                is PanelResult.Err -> UpdateUiState.Failed(result.error.asText(context))
            }
        }
    }

    // Prepares storage synchronously and reports storage problems as Failed before any coroutine
    // starts.
    fun download(manifest: UpdateManifest) {
        val url = baseUrl ?: return
        val out = updatesDir ?: run {
            state.value = UpdateUiState.Failed("外部存储不可用，无法保存安装包")
            return
        }
        // Clears earlier packages before the space check, so the free space is measured after they
        // are gone. listFiles returns null on an I/O error, and the clear is then skipped.
        out.listFiles()?.forEach { it.delete() }
        // With the rule of twice the package size, a 40 MB package needs at least 80 MB free.
        if (!hasEnoughSpaceForDownload(out, manifest.size)) {
            state.value = UpdateUiState.Failed(
                context.getString(R.string.update_error_no_space, formatMegaBytes(manifest.size))
            )
            return
        }
        // The name includes the version code, so each version gets its own file.
        val target = File(out, "aster-admin-${manifest.versionCode}.apk")
        downloadJob.value = scope.launch {
            // The state starts at zero bytes with the manifest's size as total, so a determinate
            // bar can show before the first progress callback.
            state.value = UpdateUiState.Downloading(manifest, bytes = 0, total = manifest.size)
            // Every progress callback replaces the whole Downloading state, which triggers
            // recomposition of the bar and the byte counter.
            val result = client.downloadApk(url, manifest, target) { bytes, total ->
                state.value = UpdateUiState.Downloading(manifest, bytes, total)
            }
            state.value = when (result) {
                is PanelResult.Ok -> UpdateUiState.Ready(manifest, result.value)
                is PanelResult.Err -> UpdateUiState.Failed(result.error.asText(context))
            }
        }
    }

    fun cancelDownload() {
        // The state is read before cancelling so the manifest can be kept. The user then returns
        // to Available and can start the download again without another check.
        val downloading = state.value as? UpdateUiState.Downloading
        downloadJob.value?.cancel()
        downloadJob.value = null
        state.value = if (downloading != null) {
            UpdateUiState.Available(downloading.manifest)
        } else {
            UpdateUiState.Idle
        }
    }

    // Only a failed launch changes state. After a successful hand-off the screen stays Ready, so
    // install can be pressed again.
    fun install(file: File) {
        if (!installApk(context, file)) {
            state.value = UpdateUiState.Failed(
                context.getString(R.string.update_error_install_launch)
            )
        }
    }

    Column(modifier = modifier.fillMaxSize().background(paper)) {
        ScreenTopBar(title = stringResource(R.string.update_title), onBack = onBack)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
        ) {
            Spacer(Modifier.height(12.dp))
            SectionTitle(stringResource(R.string.update_section_current))
            Spacer(Modifier.height(12.dp))
            AsterCard {
                Row(modifier = Modifier.padding(20.dp)) {
                    KvText(
                        key = stringResource(R.string.update_current_version),
                        value = CURRENT_VERSION_CODE.toString(),
                        mono = true
                    )
                }
            }
            Spacer(Modifier.height(24.dp))

            SectionTitle(stringResource(R.string.update_section_status))
            Spacer(Modifier.height(12.dp))
            AsterCard {
                Column(modifier = Modifier.fillMaxWidth().padding(20.dp)) {
                    // The status card renders exactly one branch per state. The when is
                    // exhaustive, so a new state will not compile until it has a branch here.
                    when (val current = state.value) {
                        is UpdateUiState.Idle -> {
                            BodyText(stringResource(R.string.update_state_idle))
                        }
                        is UpdateUiState.Checking -> {
                            BodyText(stringResource(R.string.update_state_checking))
                        }
                        is UpdateUiState.UpToDate -> {
                            BodyText(
                                stringResource(R.string.update_state_uptodate, current.manifest.versionName)
                            )
                        }
                        is UpdateUiState.Available -> {
                            BodyText(
                                stringResource(R.string.update_state_available, current.manifest.versionName)
                            )
                            Spacer(Modifier.height(8.dp))
                            BodyText(
                                stringResource(
                                    R.string.update_state_available_meta,
                                    formatMegaBytes(current.manifest.size),
                                    current.manifest.releasedAt.take(10)
                                ),
                                secondary = true
                            )
                            current.manifest.note?.let {
                                Spacer(Modifier.height(8.dp))
                                BodyText(it, secondary = true)
                            }
                        }
                        is UpdateUiState.Downloading -> {
                            BodyText(stringResource(R.string.update_state_downloading))
                            Spacer(Modifier.height(12.dp))
                            // A known fraction gives a determinate bar. Otherwise the bar animates
                            // without a value.
                            val fraction = current.progressFraction()
                            if (fraction != null) {
                                LinearProgressIndicator(progress = { fraction }, modifier = Modifier.fillMaxWidth())
                            } else {
                                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                            }
                            Spacer(Modifier.height(8.dp))
                            // With 5 MB of 20 MB, this shows the received size, the localized
                            // total, and "25%", joined by " / ". If the total is unknown, only the
                            // received size remains, because listOfNotNull drops the missing
                            // parts.
                            val percent = fraction?.let { (it * 100).roundToInt() }
                            val totalSuffix = current.total?.let {
                                stringResource(R.string.update_of, formatMegaBytes(it))
                            }
                            BodyText(
                                listOfNotNull(formatMegaBytes(current.bytes), totalSuffix, percent?.let { "$it%" }).joinToString(" / "),
                                secondary = true
                            )
                        }
                        is UpdateUiState.Ready -> {
                            BodyText(
                                stringResource(R.string.update_state_ready, current.manifest.versionName)
                            )
                            Spacer(Modifier.height(8.dp))
                            BodyText(
                                stringResource(R.string.update_state_ready_hint),
                                secondary = true
                            )
                        }
                        is UpdateUiState.Failed -> {
                            BodyText(current.message, danger = true)
                        }
                    }
                }
            }
            Spacer(Modifier.height(20.dp))

            // For DOWNLOAD and INSTALL, the state is cast again to reach the manifest or file. If
            // the cast fails, no button is drawn.
            when (state.value.primaryAction()) {
                UpdateAction.CHECK -> PrimaryButton(stringResource(R.string.update_action_check), ::check)
                UpdateAction.DOWNLOAD -> {
                    val available = state.value as? UpdateUiState.Available
                    if (available != null) {
                        PrimaryButton(stringResource(R.string.update_action_download), { download(available.manifest) })
                    }
                }
                UpdateAction.INSTALL -> {
                    val ready = state.value as? UpdateUiState.Ready
                    if (ready != null) {
                        PrimaryButton(
                            stringResource(R.string.update_action_install, ready.manifest.versionName),
                            { install(ready.file) },
                        )
                    }
                }
                UpdateAction.RETRY -> PrimaryButton(stringResource(R.string.update_action_check_retry), ::check)
                // Cancel uses the outline style, which sets it apart from the primary actions.
                UpdateAction.CANCEL -> OutlineButton(stringResource(R.string.update_action_cancel), ::cancelDownload)
                null -> Unit
            }

            Spacer(Modifier.height(12.dp))
            Text(
                stringResource(R.string.update_footnote),
                color = secondary,
                fontSize = 11.sp,
                lineHeight = 17.sp
            )
            Spacer(Modifier.height(28.dp))
        }
    }
}

/**
 * Danger takes precedence over secondary when both flags are set.
 */
@Composable
private fun BodyText(text: String, secondary: Boolean = false, danger: Boolean = false) {
    Text(
        text,
        color = when {
            // The colors are fully qualified because the parameters named danger and secondary
            // shadow the theme values.
            danger -> com.milevo.admin.ui.theme.danger
            secondary -> com.milevo.admin.ui.theme.secondary
            else -> ink
        },
        fontSize = 13.sp,
        lineHeight = 20.sp
    )
}

/**
 * If the directory does not name a partition, usableSpace is 0, and the check fails for any
 * positive size.
 */
fun hasEnoughSpaceForDownload(dir: File, size: Long): Boolean = hasEnoughSpace(dir.usableSpace, size)

/**
 * Returns false instead of throwing, so install can turn any launch problem into a Failed state.
 */
private fun installApk(context: Context, file: File): Boolean {
    val uri = try {
        // The authority must match a FileProvider declared by the app. A file outside that
        // provider's configured paths raises IllegalArgumentException, which becomes false.
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    } catch (_: IllegalArgumentException) {
        return false
    }
    val intent = Intent(Intent.ACTION_VIEW).apply {
        // The package-archive MIME type routes the intent to the system installer.
        setDataAndType(uri, "application/vnd.android.package-archive")
        // The read grant lets the installer open the content URI, which it could not read on its
        // own.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // A new task is needed because the context may not be an Activity.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    return try {
        context.startActivity(intent)
        true
    } catch (_: Exception) {
        false
    }
}
