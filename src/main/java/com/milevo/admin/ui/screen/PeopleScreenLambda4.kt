package com.milevo.admin.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.milevo.admin.R
import com.milevo.admin.ui.components.EmptyState
import kotlin.Unit

/**
 * Empty state built from the pu_empty strings. The title is passed by position and the hint by
 * name.
 */
private val PeopleScreenLambda4: @Composable LazyItemScope.() -> Unit = {
    EmptyState(
        stringResource(R.string.pu_empty),
        hint = stringResource(R.string.pu_empty_hint),
    )
}
