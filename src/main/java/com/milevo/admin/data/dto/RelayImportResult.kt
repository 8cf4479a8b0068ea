/*
 * Serializable result with an ok flag, uid, host, nickname, a models count and an updated flag,
 * each defaulted so partial input still decodes.
 */
package com.milevo.admin.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class RelayImportResult(
    val ok: Boolean = false,
    val uid: String = "",
    val host: String = "",
    val nickname: String = "",
    val models: Int = 0,
    val updated: Boolean = false,
)
