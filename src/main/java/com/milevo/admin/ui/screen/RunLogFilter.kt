/*
 * Decides whether a log entry's channel string passes the selected filter.
 */
package com.milevo.admin.ui.screen

/**
 * 运行日志按频道过滤:全部 / 对话 / 任务 / 系统。
 */
enum class RunLogFilter {
    All, Chat, Task, Sys;

    /**
     * Matching is exact and case-sensitive, so other channels pass only All.
     */
    fun matches(ch: String): Boolean = when (this) {
        All -> true
        Chat -> ch == "chat"
        Task -> ch == "task"
        Sys -> ch == "sys"
    }
}
