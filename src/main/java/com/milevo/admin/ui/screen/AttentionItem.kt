package com.milevo.admin.ui.screen

import com.milevo.admin.ui.components.PillKind

/**
 * One item needing attention, labelled with a pill of the given kind; uid may be null.
 */
private data class AttentionItem(
    val label: String,
    val kind: PillKind,
    val title: String,
    val detail: String,
    val uid: String?,
)
