package com.milevo.admin.ui.screen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.milevo.admin.R
import com.milevo.admin.ui.components.OutlineButton

@Composable
private fun LazyItemScope.ModelDetailBackItem(onBack: () -> Unit) {
    // The 16dp spacer keeps the back button apart from the list content above it.
    Spacer(Modifier.height(16.dp))
    OutlineButton(stringResource(R.string.mdl_back), onBack)
}
