package com.milevo.admin.ui.screen

import com.milevo.admin.data.authflow.AddMethod

/**
 * One platform entry shown in Add Account.
 */
internal data class AddChannelEntry(
    val key: String,
    val displayName: String,
    val description: String,
    val realm: String?,
    val methods: List<AddMethod>,
    val section: AddAccountSection,
    val block: AddAccountBlockKind?,
    /** Null means the entry is shown but not clickable. */
    val target: AddEntryTarget? = null,
) {
    /**
     * Derived from target, so an entry is clickable exactly when a press has somewhere to
     * navigate.
     */
    val clickable: Boolean get() = target != null
}
