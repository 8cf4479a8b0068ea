package com.milevo.admin.ui.screen

/** Result of validating the person form: a payload ready to submit, or the issue blocking it. */
internal sealed interface PersonFormValidation {
    data class Ready(val payload: PersonFormPayload) : PersonFormValidation
    /**
     * Holds a single issue, so only one problem is reported at once.
     */
    data class Blocked(val issue: PersonFormIssue) : PersonFormValidation
}
