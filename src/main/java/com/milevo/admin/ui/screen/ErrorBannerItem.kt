/*
 * Renders a compact error banner as a lazy-list item. It reads the current error from a shared
 * state holder and formats it into the same failure string that ErrorEmptyStateItem uses.
 */
package com.milevo.admin.ui.screen

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milevo.admin.R
import com.milevo.admin.data.PanelError
import com.milevo.admin.ui.asText
import com.milevo.admin.ui.theme.danger
import com.milevo.admin.ui.theme.dangerBg

internal class ErrorBannerItem(
    private val context: Context,
    private val errorState: MutableState<PanelError?>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // Clipping comes before background so the tinted fill follows the 10dp rounded corners.
        // Padding comes after, so the text sits inset inside the tinted area.
        Box(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(dangerBg)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Requires errorState to be non-null whenever this item is composed.
            Text(
                stringResource(R.string.det_logs_failed, errorState.value!!.asText(context)),
                color = danger,
                fontSize = 12.sp
            )
        }
        // Adds a fixed gap below the banner, so the item that follows starts 10dp lower.
        Spacer(Modifier.height(10.dp))
    }
}
