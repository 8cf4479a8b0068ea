package com.milevo.admin.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/** Back button shown at the top of the account detail list. */
internal class BackButtonItem(private val onBack: () -> Unit) {
    /**
     * Tapping calls onBack directly, with no confirmation step.
     */
    @Composable
    fun LazyItemScope.Content() {
        TextButton(onClick = onBack) { Text("返回") }
    }
}
