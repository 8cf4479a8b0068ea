package com.milevo.admin.ui

import com.milevo.admin.data.dto.AccountStatus

data class ChannelGroup(
    val key: String,
    val displayName: String,
    val realmLabel: String?,
    val accounts: List<AccountStatus>,
)
