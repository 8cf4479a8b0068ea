/*
 * Emits the process section of a lazy list as one item: a section title with spacers above and
 * below it, then RouteProcessCard with the given stats.
 */
package com.milevo.admin.ui.screen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.milevo.admin.R
import com.milevo.admin.data.dto.GenericRouteStats
import com.milevo.admin.ui.components.SectionTitle

@Composable
internal fun LazyItemScope.RouteProcessItem(stats: GenericRouteStats) {
    // Uses the same spacing as DegradeItem: 22 dp before the title and 12 dp after it.
    Spacer(Modifier.height(22.dp))
    SectionTitle(stringResource(R.string.gr_section_process))
    Spacer(Modifier.height(12.dp))
    RouteProcessCard(stats)
}
