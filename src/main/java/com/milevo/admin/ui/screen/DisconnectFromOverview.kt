package com.milevo.admin.ui.screen

import com.milevo.admin.ui.AppSession

/**
 * Does the same as disconnectSession and must be called from a coroutine.
 */
private suspend fun disconnectFromOverview(session: AppSession) {
    session.disconnect()
}
