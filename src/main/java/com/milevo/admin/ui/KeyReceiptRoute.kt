package com.milevo.admin.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import com.milevo.admin.ui.screen.KeyReceipt
import com.milevo.admin.ui.screen.KeyReceiptScreen

private class KeyReceiptRoute(
    private val leaveKeyReceipt: (Boolean, Long) -> Unit,
    private val keyReceiptState: MutableState<KeyReceipt?>,
    private val showMessage: (String) -> Unit,
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Any flow value other than "reset", including a missing one, is treated as the non-reset
        // flow.
        val isReset = entry.arguments?.getString("flow") == "reset"
        val uid = entry.arguments?.getLong("uid") ?: 0L
        // The receipt is only shown once; clear it when leaving the screen.
        DisposableEffect(Unit) { onDispose { keyReceiptState.value = null } }
        // System back, Continue and onBack all call leaveKeyReceipt with the same flow and uid, so
        // this screen is never left by a plain pop.
        BackHandler { leaveKeyReceipt(isReset, uid) }
        KeyReceiptScreen(
            receipt = keyReceiptState.value,
            isReset = isReset,
            onContinue = { leaveKeyReceipt(isReset, uid) },
            onBack = { leaveKeyReceipt(isReset, uid) },
            onMessage = showMessage,
        )
    }
}
