/*
 * Holds one batch balance row, its values already formatted as text.
 */
package com.milevo.admin.ui.screen

data class BatchBalanceRow(
    val uid: String,
    val title: String,
    val credits: String,
    val totalKind: BatchCreditsTotalKind,
    val total: String,
)
