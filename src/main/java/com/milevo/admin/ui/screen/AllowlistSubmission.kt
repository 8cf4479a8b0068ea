package com.milevo.admin.ui.screen

/**
 * Result of checking an allowlist edit: rejected, no restriction, or limited to the listed models.
 */
sealed interface AllowlistSubmission {
    data object Invalid : AllowlistSubmission
    data object Unrestricted : AllowlistSubmission
    data class Limited(val models: List<String>) : AllowlistSubmission
}
