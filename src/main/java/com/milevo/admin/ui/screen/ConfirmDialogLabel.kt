/*
 * Declared on RowScope, so it can only be called inside a Row's content, where it emits a single
 * text element.
 */
package com.milevo.admin.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.milevo.admin.ui.theme.danger

/**
 * Confirm-button label rendered in the danger tone.
 */
@Composable
internal fun RowScope.ConfirmDialogLabel(confirmLabel: String) {
    // Only the color is overridden; font and size follow the surrounding LocalTextStyle.
    Text(confirmLabel, color = danger)
}
