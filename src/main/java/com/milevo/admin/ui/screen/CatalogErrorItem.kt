package com.milevo.admin.ui.screen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.milevo.admin.R
import com.milevo.admin.data.ModelCatalogCache
import com.milevo.admin.data.PanelError
import com.milevo.admin.ui.asText
import com.milevo.admin.ui.theme.secondary

@Composable
internal fun LazyItemScope.CatalogErrorItem(
    error: PanelError,
    snapshot: ModelCatalogCache.Snapshot,
) {
    Spacer(Modifier.height(16.dp))
    ErrorBanner(stringResource(R.string.cat_error, error.asText()))
    // The stale note appears only when the cached snapshot holds a catalog. With no cached
    // catalog, only the error banner is shown.
    if (snapshot.hasCatalog) {
        Spacer(Modifier.height(8.dp))
        Text(
            text = stringResource(R.string.cat_stale_note),
            fontSize = 11.sp,
            color = secondary,
        )
    }
}
