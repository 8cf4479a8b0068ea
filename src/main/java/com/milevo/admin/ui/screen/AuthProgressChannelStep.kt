package com.milevo.admin.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milevo.admin.data.authflow.AuthProtocol
import com.milevo.admin.data.dto.ChannelInfo
import com.milevo.admin.ui.theme.Ink
import com.milevo.admin.ui.theme.Secondary

@Composable
internal fun ColumnScope.AuthProgressChannelStep(
    protocol: AuthProtocol,
    channel: MutableState<ChannelInfo?>,
    displayName: String,
) {
    // Read the state once so every line in this pass sees the same channel. When there is no
    // channel yet, a null realm is passed on.
    val prepChannel = channel.value
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The first line is the heading (Ink, 12sp); every later line is secondary text at 11sp.
        authPrepLines(protocol, prepChannel?.realm).forEachIndexed { index, line ->
            val text = if (line.usesChannelName) {
                stringResource(line.textRes, displayName)
            } else {
                stringResource(line.textRes)
            }
            Text(
                text = text,
                color = if (index == 0) Ink else Secondary,
                fontSize = if (index == 0) 12.sp else 11.sp,
                lineHeight = 17.sp,
            )
        }
    }
}
