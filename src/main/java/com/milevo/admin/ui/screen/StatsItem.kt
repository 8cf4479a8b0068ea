/*
 * Adds one lazy-list item holding the stats card, preceded by a 14 dp gap.
 */
package com.milevo.admin.ui.screen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Adds the stats card item. */
internal fun LazyListScope.statsItem(stats: PeopleStats) {
    item {
        // The spacer sits inside the item, so the gap scrolls with the card.
        Spacer(Modifier.height(14.dp))
        StatCard(stats)
    }
}
