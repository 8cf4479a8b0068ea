package com.milevo.admin.ui.screen

/** 运行日志项;id 为 ts、ch、text 拼成的复合键。 */
data class RunLogItem(val ts: String, val ch: String, val text: String) {
    /**
     * NUL separators keep fields apart, e.g. ch "a" with text "bc" versus ch "ab" with text "c",
     * unless a field contains NUL.
     */
    val id: String = "$ts" + "\u0000" + ch + "\u0000" + text
}
