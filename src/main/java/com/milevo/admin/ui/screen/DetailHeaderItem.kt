package com.milevo.admin.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.milevo.admin.data.dto.AccountStatus
import com.milevo.admin.data.dto.ChannelInfo

/** Account header item with the label of its channel. */
internal class DetailHeaderItem(
    private val account: AccountStatus,
    private val channelInfo: ChannelInfo?
) {
    @Composable
    fun LazyItemScope.Content() {
        // A null channelInfo passes a null display name, so channelLabel gets only the account to
        // label from.
        DetailHeaderCard(account = account, channelLabel = channelLabel(account, channelInfo?.displayName))
    }
}
