/*
 * Bundles account statuses under a key, a label and an optional realm.
 */
package com.milevo.admin.ui

import com.milevo.admin.data.dto.AccountStatus

data class ChannelGroup(
    val key: String,
    val label: String,
    val realm: String?,
    val accounts: List<AccountStatus>,
)
