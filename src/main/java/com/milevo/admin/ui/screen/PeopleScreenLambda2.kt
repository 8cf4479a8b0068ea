package com.milevo.admin.ui.screen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milevo.admin.R
import com.milevo.admin.ui.theme.ink
import kotlin.Unit

/**
 * Runs inside a lazy-list item: a 20dp gap, then the list title in bold 15sp, larger than the 12sp
 * subtitle.
 */
private val Lambda2: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(20.dp))
    Text(
        stringResource(R.string.pu_list_title),
        color = ink,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
    )
}
