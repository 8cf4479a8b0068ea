/*
 * Emits the degrade section of a lazy list as a single item: a spaced section title, then
 * DegradeCard with the given stats.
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
internal fun LazyItemScope.DegradeItem(stats: GenericRouteStats) {
    // 22 dp separates this section from the item above, and the title sits 12 dp over its card.
    Spacer(Modifier.height(22.dp))
    SectionTitle(stringResource(R.string.gr_section_degrade))
    Spacer(Modifier.height(12.dp))
    DegradeCard(stats)
}
