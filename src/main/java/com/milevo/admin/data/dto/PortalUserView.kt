/*
 * Describes one portal user's key, quota, limits and usage counts as decoded by
 * kotlinx.serialization, with snake_case JSON names mapped to Kotlin properties.
 */
package com.milevo.admin.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing any key still decodes; remaining defaults to -1.0,
 * not 0.0, so an absent value differs from a zero balance.
 */
@Serializable
data class PortalUserView(
    val uid: Long = 0,
    val name: String = "",
    @SerialName("key_prefix") val keyPrefix: String = "",
    val budget: Double = 0.0,
    val remaining: Double = -1.0,
    @SerialName("used_credit") val usedCredit: Double = 0.0,
    @SerialName("rpm_limit") val rpmLimit: Int = 0,
    @SerialName("max_concurrent") val maxConcurrent: Int = 0,
    val models: List<String> = emptyList(),
    val disabled: Boolean = false,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("last_used") val lastUsed: String = "",
    val requests: Long = 0,
    val failed: Long = 0,
)
