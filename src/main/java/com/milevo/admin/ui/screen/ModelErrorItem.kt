package com.milevo.admin.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.milevo.admin.R
import com.milevo.admin.data.PanelError
import com.milevo.admin.ui.asText
import com.milevo.admin.ui.components.WarningCard

@Composable
fun LazyItemScope.ModelErrorItem(loadError: MutableState<PanelError?>) {
    // Throws if the value is null, so this item must only be emitted while an error is set.
    val err = loadError.value!!
    WarningCard(
        stringResource(R.string.cat_error, err.asText()),
        emptyList(),
    )
}
