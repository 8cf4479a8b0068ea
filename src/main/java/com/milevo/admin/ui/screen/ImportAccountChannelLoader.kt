package com.milevo.admin.ui.screen

import androidx.compose.runtime.MutableState
import com.milevo.admin.data.dto.ChannelInfo
import com.milevo.admin.ui.AppSession

/**
 * 渠道不在注册表中时先加载渠道列表，再写回渠道信息并标记已尝试过注册表。
 */
internal class ImportAccountChannelLoader(
    private val session: AppSession,
    private val channelKey: String,
    private val channelState: MutableState<ChannelInfo?>,
    private val registryTriedState: MutableState<Boolean>,
) {
    suspend fun load() {
        // Fetch the channel list only when this key is not already known.
        if (session.channelInfo(channelKey) == null) {
            session.loadChannels()
        }
        // Still null if the key is absent after loading.
        channelState.value = session.channelInfo(channelKey)
        // Set even when the channel stays null, but not if loading throws.
        registryTriedState.value = true
    }
}
