/*
 * Decodes the voucher account list; a missing accounts key yields an empty list.
 */
package com.milevo.admin.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class SchoolVouchersResponse(
    val accounts: List<VoucherAccount> = emptyList(),
) {
    companion object
}
