package com.milevo.admin.ui.screen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milevo.admin.R
import com.milevo.admin.ui.theme.secondary
import kotlin.Unit

/** Spacer followed by the subtitle line of the people list. */
private val PeopleScreenLambda1: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(12.dp))
    Text(
        stringResource(R.string.pu_subtitle),
        color = secondary,
        fontSize = 12.sp,
    )
}
