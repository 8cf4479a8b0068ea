package com.milevo.admin.ui.screen

/** 一行键值（带资源标签）。 */
private data class F(
    val keyRes: Int,
    val value: String?,
    val mono: Boolean = false,
)
