/*
 * Wraps RouteHero as a lazy-list item and passes the stats through unchanged, with no added
 * spacing.
 */
package com.milevo.admin.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.milevo.admin.data.dto.GenericRouteStats

@Composable
internal fun LazyItemScope.RouteHeroItem(stats: GenericRouteStats) {
    RouteHero(stats)
}
