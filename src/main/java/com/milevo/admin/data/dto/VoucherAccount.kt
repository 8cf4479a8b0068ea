/*
 * Serializable record pairing an account's uid and nickname with its school vouchers.
 */
package com.milevo.admin.data.dto

import kotlinx.serialization.Serializable

/**
 * Each property has a default, so input missing any key still decodes.
 */
@Serializable
data class VoucherAccount(
    val uid: String = "",
    val nickname: String = "",
    val vouchers: List<SchoolVoucher> = emptyList(),
    val error: String? = null
)
