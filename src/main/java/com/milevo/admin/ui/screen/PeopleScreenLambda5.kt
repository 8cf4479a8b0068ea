package com.milevo.admin.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.milevo.admin.R
import com.milevo.admin.ui.components.EmptyState
import kotlin.Unit

/**
 * Empty state built from the pu_no_match strings, which are separate from the pu_empty pair.
 */
private val PeopleScreenLambda5: @Composable LazyItemScope.() -> Unit = {
    EmptyState(
        stringResource(R.string.pu_no_match),
        hint = stringResource(R.string.pu_no_match_hint),
    )
}
