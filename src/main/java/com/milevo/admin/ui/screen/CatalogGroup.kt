/*
 * Groups model catalog entries under a key, with an optional display name and realm.
 */
package com.milevo.admin.ui.screen

import com.milevo.admin.data.dto.ModelCatalogEntry

internal data class CatalogGroup(
    val key: String,
    val displayName: String?,
    val realm: String?,
    val entries: List<ModelCatalogEntry>,
)
