package com.milevo.admin.ui.screen

/**
 * Save carries the full model list to store; Refresh carries no data.
 */
private sealed interface AllowlistAction {
    data class Save(val models: List<String>) : AllowlistAction
    data object Refresh : AllowlistAction
}
