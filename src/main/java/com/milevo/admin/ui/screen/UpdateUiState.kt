/*
 * Models the app-update bar as a sealed set of mutually exclusive states, so a `when` over it can
 * cover each case. The shared `manifest` lets callers read release metadata without matching the
 * subtype: Idle, Checking and Failed return null. UpToDate, Available, Downloading and Ready must
 * carry one. Downloading reports byte progress against an optional total, and Ready holds the
 * downloaded file.
 */
package com.milevo.admin.ui.screen

import com.milevo.admin.data.update.UpdateManifest
import java.io.File

/** App-update 栏的各个状态（一次只处于其中一个）。 */
sealed interface UpdateUiState {
    /** 当前态里的 release 元数据（Idle/Checking/Failed 无）。*/
    val manifest: UpdateManifest?

    /** 空闲态（不显示 update 栏）。*/
    data object Idle : UpdateUiState {
        override val manifest: UpdateManifest? get() = null
    }

    /** 正在检查更新。*/
    data object Checking : UpdateUiState {
        override val manifest: UpdateManifest? get() = null
    }

    /** 已是最新版。*/
    data class UpToDate(override val manifest: UpdateManifest) : UpdateUiState

    /** 可更新（下载入口）。*/
    data class Available(override val manifest: UpdateManifest) : UpdateUiState

    /** 下载中（进度条；[total] 为 null 时总大小未知）。*/
    data class Downloading(
        override val manifest: UpdateManifest,
        val bytes: Long,
        val total: Long?,
    ) : UpdateUiState

    /** 下载完成，可安装。file = 已下载的文件。*/
    data class Ready(
        override val manifest: UpdateManifest,
        val file: File,
    ) : UpdateUiState

    /** 失败，附带 [message]。*/
    data class Failed(val message: String) : UpdateUiState {
        /**
         * Failed carries only its message, so the release metadata is null once a check or
         * download fails.
         */
        override val manifest: UpdateManifest? get() = null
    }
}
