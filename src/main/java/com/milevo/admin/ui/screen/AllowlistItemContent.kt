package com.milevo.admin.ui.screen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Lazy list item showing [bareName] as a selected allowlist row; tapping it toggles the selection. */
internal fun allowlistItemContent(
    bareName: String,
    saving: Boolean,
    readOnly: Boolean,
    selectedState: MutableState<Set<String>>,
): @Composable LazyItemScope.() -> Unit = {
    val onToggle = remember(bareName) {
        {
            // Remembered per bareName so the row keeps one callback across recompositions; the
            // state holder is passed whole, so its current set is read only when the row is
            // tapped.
            toggleSelection(selectedState, bareName)
        }
    }
    AllowlistModelRow(
        bareName = bareName,
        channelLabel = null,
        separateChannels = null,
        selected = true,
        enabled = !saving && !readOnly,
        onToggle = onToggle,
    )
    Spacer(Modifier.height(10.dp))
}
