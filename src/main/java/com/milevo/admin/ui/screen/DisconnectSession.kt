package com.milevo.admin.ui.screen

import com.milevo.admin.ui.AppSession

/**
 * Suspends until disconnect() returns, so it must be called from a coroutine.
 */
private suspend fun disconnectSession(session: AppSession) {
    session.disconnect()
}
