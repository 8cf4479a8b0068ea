package com.milevo.admin.ui.screen

import android.content.Context

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.milevo.admin.R
import com.milevo.admin.data.PanelError
import com.milevo.admin.ui.asText

/**
 * The LazyItemScope receiver means this is called only inside a lazy list item.
 */
@Composable
private fun LazyItemScope.PersonDetailLoadErrorItem(loadError: PanelError, context: Context) {
    // The error's text fills the placeholder of the load-failed string.
    PersonErrorBanner(
        stringResource(R.string.pu_detail_load_failed, loadError.asText(context)),
    )
    Spacer(Modifier.height(14.dp))
}
