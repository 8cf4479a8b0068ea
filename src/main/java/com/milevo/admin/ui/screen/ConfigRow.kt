package com.milevo.admin.ui.screen

/** 一行配置：标签（资源 id）+ 已格式化的值。 */
data class ConfigRow(val labelRes: Int, val section: ConfigSection, val value: ConfigValue)
