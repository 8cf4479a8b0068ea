package com.milevo.admin.ui.screen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milevo.admin.ui.theme.ink

/**
 * Either label may be null; listOfNotNull drops it so no stray separator appears, giving "A / B"
 * or just "A".
 */
internal class CatalogGroupHeader(private val group: CatalogGroup) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Spacer(Modifier.height(20.dp))
        Text(
            listOfNotNull(label(group), realmLabel(group))
                .joinToString(" / "), color = ink, fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(10.dp))
    }
}
