package com.milevo.admin.ui.screen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.Unit

/**
 * A bare 8dp vertical gap as item content, so it scrolls with the list rows.
 */
private val PeopleScreenLambda6: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(8.dp))
}
