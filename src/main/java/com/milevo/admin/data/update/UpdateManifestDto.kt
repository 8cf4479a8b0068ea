package com.milevo.admin.data.update

import kotlinx.serialization.Serializable

/**
 * 待机更新 Manifest 的传输形状，对应服务端下发的 manifest JSON。
 *
 * 字段名与 JSON 一致，使用 snake_case（`version_code`、`version_name`、`released_at`）。
 * 除 `note` 外每个字段都有默认值（数值为 0、字符串为 `""`），字段缺失时不会让反序列化失败，
 * 而是由 [toManifestOrNull] 拒绝。
 *
 * `note` 是可选字段，以可空形式携带。
 */
@Serializable
internal data class UpdateManifestDto(
    val ok: Boolean = false,
    val version_code: Int = 0,
    val version_name: String = "",
    val sha256: String = "",
    val size: Long = 0,
    val note: String? = null,
    val released_at: String = "",
)
