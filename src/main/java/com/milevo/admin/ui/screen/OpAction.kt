package com.milevo.admin.ui.screen

import androidx.compose.ui.graphics.vector.ImageVector

import com.milevo.admin.data.dto.AccountOp

/**
 * Groups an AccountOp with the label resource and icon shown for it.
 */
private data class OpAction(
    val op: AccountOp,
    val labelRes: Int,
    val icon: ImageVector
)
