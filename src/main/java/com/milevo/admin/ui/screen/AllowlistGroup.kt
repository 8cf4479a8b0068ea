package com.milevo.admin.ui.screen

import com.milevo.admin.data.dto.ModelCatalogEntry

/**
 * Catalog entries gathered under one key; displayName and realm may be null.
 */
private data class AllowlistGroup(
    val key: String,
    val displayName: String?,
    val realm: String?,
    val entries: List<ModelCatalogEntry>,
)
