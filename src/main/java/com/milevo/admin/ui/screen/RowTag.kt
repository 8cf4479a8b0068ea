package com.milevo.admin.ui.screen

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.Color
import com.milevo.admin.ui.components.PillKind

/** A status label of a row, with its pill kind and dot color. */
private data class RowTag(
    @param:StringRes val labelRes: Int,
    val kind: PillKind,
    val dot: Color,
)
