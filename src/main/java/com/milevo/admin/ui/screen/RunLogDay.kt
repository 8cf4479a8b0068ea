package com.milevo.admin.ui.screen

/**
 * Groups run log items under one day; labelRes is optional, dateText is not.
 */
private data class RunLogDay(
    val key: String,
    val labelRes: Int?,
    val dateText: String,
    val items: List<RunLogItem>,
)
