package com.milevo.admin.ui.screen

import com.milevo.admin.data.PanelResult

/**
 * Passing false clears the disabled flag, so this re-enables the user.
 */
private suspend fun personEnableUser(ops: PersonOps, uid: Long): PanelResult<*> =
    ops.setDisabled(uid, false)
