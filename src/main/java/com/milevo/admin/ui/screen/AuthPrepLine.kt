package com.milevo.admin.ui.screen

import androidx.annotation.StringRes

/** One line of text, given as a string resource. */
data class AuthPrepLine(
    @StringRes val textRes: Int,
    /** When true, the channel name is substituted into the text. */
    val usesChannelName: Boolean = false,
)
