package com.milevo.admin.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.milevo.admin.R
import com.milevo.admin.ui.components.EmptyState
import kotlin.Unit

/**
 * Lazy-list item content that shows the pu_portal_disabled empty state and its hint.
 */
private val PeopleScreenLambda3: @Composable LazyItemScope.() -> Unit = {
    EmptyState(
        stringResource(R.string.pu_portal_disabled),
        hint = stringResource(R.string.pu_portal_disabled_hint),
    )
}
