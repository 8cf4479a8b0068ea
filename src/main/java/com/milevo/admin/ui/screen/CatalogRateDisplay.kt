/*
 * Pairs the effective rate with an optional listed rate and optional promotion text.
 */
package com.milevo.admin.ui.screen

data class CatalogRateDisplay(
    val effective: CatalogRate,
    val listed: CatalogRate?,
    val promoLabel: String?,
    val promoNote: String?,
)
