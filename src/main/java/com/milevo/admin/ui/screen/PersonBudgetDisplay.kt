package com.milevo.admin.ui.screen

/** How a person's budget is shown: remaining out of total, or unlimited. */
internal sealed interface PersonBudgetDisplay {
    /**
     * Amounts are held as already formatted text, not as numbers.
     */
    data class Remaining(val remaining: String, val total: String) : PersonBudgetDisplay
    data object Unlimited : PersonBudgetDisplay
}
