package com.milevo.admin.ui.screen

import com.milevo.admin.R

/** 配置字段描述：`path` 为取值所用的键路径。 */
data class ConfigFieldSpec(
    val labelRes: Int,
    val path: List<String>,
    val section: ConfigSection,
    val format: ConfigValueFormat = ConfigValueFormat.Text,
    val onRes: Int = R.string.cfg_flag_on,
    val offRes: Int = R.string.cfg_flag_off,
)
