/*
 * Immutable batch confirmation state: selected action, busy flag, cooldown end time, and optional
 * error or outcome.
 */
package com.milevo.admin.ui.screen

import com.milevo.admin.data.PanelError

data class BatchConfirmState(
    val selected: BatchAction = BatchAction.Checkin,
    val busy: Boolean = false,
    val cooldownUntilMillis: Long = 0,
    val issue: PanelError? = null,
    val outcome: BatchOutcome? = null,
)
