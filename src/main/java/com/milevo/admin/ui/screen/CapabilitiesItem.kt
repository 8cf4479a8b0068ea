package com.milevo.admin.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.milevo.admin.data.dto.ChannelCapabilities

/** Capabilities item of the account detail list. */
internal class CapabilitiesItem(private val capabilities: ChannelCapabilities) {
    /**
     * Holds no state; it shows only the capabilities given at construction.
     */
    @Composable
    fun LazyItemScope.Content() {
        CapabilitiesSection(capabilities)
    }
}
