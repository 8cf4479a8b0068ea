/*
 * A closed set of batch results: a started round, fetched balances, or nothing started.
 */
package com.milevo.admin.ui.screen

import com.milevo.admin.data.dto.BalanceAllResponse

sealed interface BatchOutcome {
    data class Started(val round: Int) : BatchOutcome
    data class Balances(val response: BalanceAllResponse) : BatchOutcome
    data object NotStarted : BatchOutcome
}
