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

/**
 * 强制不变量（`ok` 为真、version_code > 0、size > 0、sha256 为 64 位小写十六进制）并映射为
 * [UpdateManifest]，否则返回 null。
 *
 * 空白的 version_name 以 version_code 的字符串代替；空白的 note 视为 null。
 */
internal fun UpdateManifestDto.toManifestOrNull(): UpdateManifest? {
    // Missing JSON fields default to false or 0, so these checks reject them.
    if (!ok) return null
    if (version_code <= 0) return null
    if (size <= 0L) return null
    // Uppercase hex is rejected; 64 hex characters encode a 32-byte SHA-256 digest.
    if (!sha256.isLowerHex64()) return null
    return UpdateManifest(
        version_code,
        version_name.ifBlank { version_code.toString() },
        sha256,
        size,
        note?.takeIf { it.isNotBlank() },
        released_at,
    )
}

private fun String.isLowerHex64(): Boolean =
    length == 64 && all { it in '0'..'9' || it in 'a'..'f' }
