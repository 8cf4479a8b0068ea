/*
 * Holds one voucher decoded with kotlinx.serialization; SerialName maps the snake_case JSON keys,
 * and any absent key takes its default rather than failing.
 */
package com.milevo.admin.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SchoolVoucher(
    @SerialName("prize_name") val prizeName: String = "",
    val code: String = "",
    @SerialName("sku_code") val skuCode: String = "",
    @SerialName("valid_to") val validTo: String = "",
) {
    companion object
}
