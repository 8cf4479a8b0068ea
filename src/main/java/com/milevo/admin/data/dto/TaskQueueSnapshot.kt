package com.milevo.admin.data.dto

import kotlinx.serialization.Serializable

/**
 * Snapshot of the task queue: its items, whether a round is still running, the round's sequence
 * number and the item count per status (pending, running, done, error, skipped). Every field has a
 * default, so an idle queue answering `{}` still decodes.
 */
@Serializable
data class TaskQueueSnapshot(
    val running: Boolean = false,
    val seq: Int = 0,
    val items: List<TaskQueueItem> = emptyList(),
    val counts: Map<String, Int> = emptyMap(),
)
