package com.milevo.admin.ui.screen

import com.milevo.admin.data.PanelResult

/**
 * Passing false clears the disabled flag, so this re-enables the user.
 */
internal suspend fun PersonOps.enable(uid: Long): PanelResult<*> =
    setDisabled(uid, false)

/** Passing true sets the disabled flag. */
internal suspend fun PersonOps.disable(uid: Long): PanelResult<*> =
    setDisabled(uid, true)
