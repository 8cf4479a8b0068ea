package com.milevo.admin.ui.screen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.milevo.admin.data.dto.ModelProbe

@Composable
fun LazyItemScope.ModelProbeItem(measured: ModelProbe) {
    // The 18.dp spacer precedes the probe card so it sits apart from the item above.
    Spacer(Modifier.height(18.dp))
    ProbeCard(measured)
}
