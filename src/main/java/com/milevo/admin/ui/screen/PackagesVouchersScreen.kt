package com.milevo.admin.ui.screen

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.milevo.admin.R
import com.milevo.admin.ui.components.EmptyState

/**
 * Held as a top-level value so every caller shares one lambda. Its strings resolve at composition,
 * so they follow the current locale.
 */
private val PvEmptyList: @Composable () -> Unit = {
    EmptyState(
        title = stringResource(R.string.pv_packages_empty),
        hint = stringResource(R.string.pv_packages_empty_hint),
    )
}

/**
 * Accounts empty state, built the same way as the packages one.
 */
private val PvEmptyAccounts: @Composable () -> Unit = {
    EmptyState(
        title = stringResource(R.string.pv_accounts_empty),
        hint = stringResource(R.string.pv_accounts_empty_hint),
    )
}

private val PvEmptyVouchers: @Composable () -> Unit = {
    EmptyState(
        title = stringResource(R.string.pv_vouchers_empty),
        hint = stringResource(R.string.pv_vouchers_empty_hint),
    )
}
