/*
 * Stacks three settings rows with inset dividers between them: a link row that sets the caller's
 * dialog flag, a link row that calls onOpenUpdate, and a label–value row. The caller owns the flag
 * and must reset it, because this code only ever sets it to true.
 */
package com.milevo.admin.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.milevo.admin.R
import com.milevo.admin.ui.components.HDivider

@Composable
internal fun ConnectionAndUpdateRows(
    showDisconnectDialog: MutableState<Boolean>,
    onOpenUpdate: () -> Unit
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        val label = stringResource(R.string.more_row_connection)
        val desc = stringResource(R.string.more_row_connection_desc)
        // Opens the connection dialog
        MoreLinkRow(label, desc, remember { { showDisconnectDialog.value = true } })
        // Both dividers are inset 20 dp from each side.
        HDivider(Modifier.padding(start = 20.dp, end = 20.dp))
        MoreLinkRow(
            stringResource(R.string.more_row_update),
            stringResource(R.string.more_row_update_desc),
            onOpenUpdate
        )
        HDivider(Modifier.padding(start = 20.dp, end = 20.dp))
        // This row gets no callback, and both its texts are fixed string resources.
        MoreValueRow(
            stringResource(R.string.more_row_vault),
            stringResource(R.string.more_row_vault_value)
        )
    }
}
