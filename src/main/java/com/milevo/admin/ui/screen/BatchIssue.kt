/*
 * Lists five categories used to classify a batch problem.
 */
package com.milevo.admin.ui.screen

enum class BatchIssue {
    Throttled,
    SchedulerOff,
    Server,
    Network,
    Other,
}
