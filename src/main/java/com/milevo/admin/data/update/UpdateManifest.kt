package com.milevo.admin.data.update

/**
 * APK update metadata.
 *
 * - [versionCode]   integer build number compared by [isNewerThan].
 * - [versionName]   human-facing version string.
 * - [sha256]        digest of the APK.
 * - [size]          size in bytes.
 * - [note]          release note; null means no notes.
 * - [releasedAt]    release timestamp.
 */
data class UpdateManifest(
    val versionCode: Int,
    val versionName: String,
    val sha256: String,
    val size: Long,
    val note: String?,
    val releasedAt: String,
) {
    /** True when this manifest carries a strictly newer build than [currentVersionCode]. */
    fun isNewerThan(currentVersionCode: Int): Boolean = versionCode > currentVersionCode
}
