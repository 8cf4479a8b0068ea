/*
 * Lists the log filter choices: all entries, or only one outcome.
 */
package com.milevo.admin.ui

enum class LogFilter {
    All,
    Succeeded,
    Failed,
    Interrupted,
}
