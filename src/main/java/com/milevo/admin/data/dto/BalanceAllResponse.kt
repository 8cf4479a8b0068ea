package com.milevo.admin.data.dto

import kotlinx.serialization.Serializable

/**
 * Response shape `{ok, accounts: [...]}` carrying the status of every account.
 */
@Serializable
data class BalanceAllResponse(
    val ok: Boolean = false,
    val accounts: List<AccountStatus> = emptyList(),
)
