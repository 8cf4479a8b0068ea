package com.milevo.admin.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One account's credit packages. A channel without packages answers a [notice]; a failed lookup
 * answers an [error]; both stay null otherwise. Absent keys decode to empty values.
 */
@Serializable
data class PackageAccount(
    val uid: String = "",
    val nickname: String = "",
    val packages: List<PackageItem> = emptyList(),
    val notice: String? = null,
    val error: String? = null,
)

/** One credit package: its size, what is used and left (credits), and when it expires. */
@Serializable
data class PackageItem(
    val name: String = "",
    val size: Long? = null,
    val used: Long? = null,
    val remaining: Long? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
)
