package com.milevo.admin.ui.screen

/**
 * Sealed, so a `when` over it needs no else branch.
 */
sealed interface ConfigValue {
    data class Text(val text: String) : ConfigValue
    /** 布尔——`on` 决定显示 `onRes` 还是 `offRes` 标签。 */
    data class Flag(val on: Boolean, val onRes: Int, val offRes: Int) : ConfigValue
    /** 字段缺失。 */
    data object Missing : ConfigValue
}
