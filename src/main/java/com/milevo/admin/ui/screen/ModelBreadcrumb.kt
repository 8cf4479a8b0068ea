package com.milevo.admin.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.milevo.admin.R
import com.milevo.admin.data.dto.ModelCatalogEntry
import com.milevo.admin.ui.theme.secondary

@Composable
fun LazyItemScope.ModelBreadcrumb(entry: ModelCatalogEntry) {
    // A blank or whitespace-only name falls back to the id, so the breadcrumb never shows an empty
    // label.
    val name = entry.name.takeIf { it.isNotBlank() } ?: entry.id
    Text(
        stringResource(R.string.mdl_breadcrumb, name),
        color = secondary,
        fontSize = 11.sp,
    )
}
