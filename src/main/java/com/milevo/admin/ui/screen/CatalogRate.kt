/*
 * A catalog rate is either supplied text, free, or missing.
 */
package com.milevo.admin.ui.screen

sealed interface CatalogRate {
    data class Provided(val text: String) : CatalogRate
    data object Free : CatalogRate
    data object Missing : CatalogRate
}
