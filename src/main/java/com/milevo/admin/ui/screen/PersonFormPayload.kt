/*
 * Holds the checked person form values that PersonFormValidation.Ready carries for submission.
 */
package com.milevo.admin.ui.screen

internal data class PersonFormPayload(
    val name: String,
    val budget: Double?,
    val rpmLimit: Int?,
    val maxConcurrent: Int?,
    val models: List<String>? = null,
)
