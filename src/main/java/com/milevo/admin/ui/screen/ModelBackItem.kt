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
fun LazyItemScope.ModelBackItem(onBack: () -> Unit) {
    // The 22.dp gap is wider than the 18.dp between cards, setting the button apart from the
    // content.
    Spacer(Modifier.height(22.dp))
    OutlineButton(stringResource(R.string.mdl_back), onBack)
}
