/*
 * Decoded packages payload; an absent accounts field decodes as an empty list.
 */
package com.milevo.admin.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class PackagesResponse(
    val accounts: List<PackageAccount> = emptyList(),
)
