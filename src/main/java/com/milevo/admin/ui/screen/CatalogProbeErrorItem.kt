package com.milevo.admin.ui.screen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.milevo.admin.R
import com.milevo.admin.data.PanelError
import com.milevo.admin.ui.asText
import com.milevo.admin.ui.components.WarningCard

@Composable
internal fun LazyItemScope.CatalogProbeErrorItem(
    error: PanelError,
) {
    Spacer(Modifier.height(16.dp))
    // Probe failures use a warning card, not the error banner. This keeps them visually separate
    // from catalog load errors.
    WarningCard(
        title = stringResource(R.string.cat_probe_error, error.asText()),
        lines = listOf(stringResource(R.string.cat_probe_note)),
    )
}
