package com.milevo.admin.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import com.milevo.admin.ui.screen.KeyReceipt
import com.milevo.admin.ui.screen.KeyReceiptScreen

@Composable
internal fun AnimatedContentScope.KeyReceiptRoute(
    onLeave: (Boolean, Long) -> Unit,
    receiver: MutableState<KeyReceipt?>,
    showMessage: (String) -> Unit,
) {
        // NavHost provides each destination's own back stack entry as its ViewModelStoreOwner.
        val entry = LocalViewModelStoreOwner.current as NavBackStackEntry
        // Any flow value other than "reset", including a missing one, is treated as the non-reset
        // flow.
        val isReset = entry.arguments?.getString("flow") == "reset"
        val uid = entry.arguments?.getLong("uid") ?: 0L
        // The receipt is only shown once; clear it when leaving the screen.
        DisposableEffect(Unit) { onDispose { receiver.value = null } }
        // System back, Done and onBack all call onLeave with the same flow and uid, so this screen
        // is never left by a plain pop.
        BackHandler { onLeave(isReset, uid) }
        KeyReceiptScreen(
            receipt = receiver.value,
            isReset = isReset,
            onDone = { onLeave(isReset, uid) },
            onBack = { onLeave(isReset, uid) },
            showMessage = showMessage,
        )
}
