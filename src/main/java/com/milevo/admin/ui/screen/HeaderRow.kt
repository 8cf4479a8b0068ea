package com.milevo.admin.ui.screen

import androidx.annotation.StringRes

private data class HeaderRow(
    @StringRes val keyRes: Int,
    @StringRes val valueRes: Int?,
    val level: Level,
    @StringRes val noteRes: Int,
    val dynamic: String? = null,
)
