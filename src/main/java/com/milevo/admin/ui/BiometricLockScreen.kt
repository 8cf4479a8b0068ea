/*
 * Shows the app content only after a biometric check passes, falling back to a key-based path on
 * request or after repeated failure. BiometricLockHost combines session flags with device
 * availability into a gate mode. In PassThrough it renders the content directly. Otherwise it runs
 * the system prompt and shows BiometricGateScreen instead. Each prompt result is counted and
 * handed to biometricFollowUp, whose answer either unlocks the session, shows the retry state, or
 * downgrades. BiometricGateScreen keeps no state of its own: it draws from one flag and reports
 * taps through two callbacks.
 */
package com.milevo.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.milevo.admin.R
import com.milevo.admin.data.auth.BiometricAvailability
import com.milevo.admin.data.auth.BiometricGate
import com.milevo.admin.data.auth.BiometricGateMode
import com.milevo.admin.data.auth.biometricFollowUp
import com.milevo.admin.data.auth.resolveBiometricGateMode
import com.milevo.admin.data.auth.BiometricFollowUp
import com.milevo.admin.ui.components.DeepCard
import com.milevo.admin.ui.components.OutlineButton
import com.milevo.admin.ui.components.PillKind
import com.milevo.admin.ui.components.PrimaryButton
import com.milevo.admin.ui.components.StatusPill
import com.milevo.admin.ui.theme.onDeepLabel
import com.milevo.admin.ui.theme.paper
import com.milevo.admin.ui.theme.secondary

/**
 * Session-entry biometric lock: once a profile exists, the app content only opens
 * behind a biometric prompt, with a downgrade to the key path as the fallback.
 *
 * When [resolveBiometricGateMode] resolves to [BiometricGateMode.PassThrough], or no
 * [BiometricGate] can be built for the current context, the content is shown unchanged.
 * A device that can never be biometric is never locked here.
 */
@Composable
fun BiometricLockHost(session: AppSession, content: @Composable () -> Unit) {
    // The safe cast yields null when the context is not a FragmentActivity, so no gate is built
    // and the content passes through.
    val activity = LocalContext.current as? FragmentActivity
    // Keyed on the activity, so a new gate is built only when the activity instance changes.
    val gate = remember(activity) { activity?.let { BiometricGate(it) } }
    // Re-read each time the lifecycle reaches STARTED so a class lost while
    // backgrounded falls back to the PassThrough branch below.
    val availability = remember(gate) {
        // Read once during composition so the very first frame already has a real mode, before the
        // lifecycle effect gets a chance to run.
        mutableStateOf(gate?.availability() ?: BiometricAvailability.Unavailable)
    }
    val owner = LocalLifecycleOwner.current
    LaunchedEffect(owner, gate) {
        // Suspends for as long as this effect stays in composition, running the block again on
        // each return to STARTED.
        owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            availability.value =
                gate?.availability() ?: BiometricAvailability.Unavailable
        }
    }
    // Recomputed on every recomposition from the current availability value and the session fields
    // read at that moment.
    val mode = resolveBiometricGateMode(
        hasCredential = session.profile != null,
        unlocked = session.biometricUnlocked,
        downgraded = session.biometricDowngraded,
        availability = availability.value,
    )
    // No gate needed or possible: show the content unchanged.
    if (mode == BiometricGateMode.PassThrough || gate == null) {
        content()
        // Returning here skips the remembered prompt state below, so that state is created fresh
        // whenever the gate is shown again.
        return
    }
    // Kick off the prompt on entry and again on every retry request. The follow-up
    // decision lives in [biometricFollowUp]; this host only executes it.
    val promptKey = remember { mutableIntStateOf(0) }
    // Counts every result, success included, and is not reset on retry: a first failure passes 1,
    // and after a retry the next result passes 2.
    val failures = remember { mutableIntStateOf(0) }
    val showBrokenState = remember { mutableStateOf(false) }
    // Resolved here because stringResource is composable and cannot be called inside the effect's
    // non-composable callback.
    val title = stringResource(R.string.bio_gate_title)
    val subtitle = stringResource(R.string.bio_gate_subtitle)
    val negative = stringResource(R.string.bio_gate_negative)
    // Keyed only on promptKey, so bumping it cancels the running effect and launches a fresh
    // prompt.
    LaunchedEffect(promptKey.intValue) {
        gate.prompt(
            title = title,
            subtitle = subtitle,
            negativeText = negative,
        ) { result ->
            failures.intValue += 1
            // The count is incremented before the decision, so the number passed already includes
            // the current result.
            when (biometricFollowUp(result, failures.intValue)) {
                BiometricFollowUp.EnterSession -> session.markBiometricUnlocked()
                // Leaves the lock screen up in its failure state; only a Retry tap launches
                // another prompt.
                BiometricFollowUp.OfferRetry -> showBrokenState.value = true
                BiometricFollowUp.DowngradeToKey -> session.downgradeBiometric()
            }
        }
    }
    // Shown while the mode is not PassThrough; the session calls above are what can move the host
    // off this screen.
    BiometricGateScreen(
        showBrokenState = showBrokenState.value,
        onRetry = {
            showBrokenState.value = false
            promptKey.intValue += 1
        },
        onDowngrade = { session.downgradeBiometric() },
    )
}

/**
 * Draws whatever the flag and callbacks say and holds no state itself, so retry and downgrade
 * logic stays in the host.
 */
@Composable
private fun BiometricGateScreen(
    showBrokenState: Boolean,
    onRetry: () -> Unit,
    onDowngrade: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(paper),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // Deep hero card.
            DeepCard {
                Column(modifier = Modifier.padding(20.dp)) {
                    StatusPill(
                        text = stringResource(R.string.bio_gate_pill),
                        kind = PillKind.Dark,
                    )
                    Spacer(Modifier.height(14.dp))
                    // The heading switches between the failure and normal wording based on the
                    // same flag that controls the Retry button.
                    Text(
                        text = stringResource(
                            if (showBrokenState) R.string.bio_gate_failed_title
                            else R.string.bio_gate_title,
                        ),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color.White,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = stringResource(
                            if (showBrokenState) R.string.bio_gate_failed_hint
                            else R.string.bio_gate_body,
                        ),
                        fontSize = 12.sp,
                        color = onDeepLabel,
                        lineHeight = 18.sp,
                    )
                }
            }
            Spacer(Modifier.height(20.dp))
            // Retry appears only after a failed result, because the first prompt already starts on
            // entry without a tap.
            if (showBrokenState) {
                PrimaryButton(
                    text = stringResource(R.string.bio_gate_retry),
                    onClick = onRetry,
                )
                Spacer(Modifier.height(10.dp))
            }
            // Downgrade to the key path.
            OutlineButton(
                text = stringResource(R.string.bio_gate_downgrade),
                onClick = onDowngrade,
                contentColor = secondary,
            )
            Spacer(Modifier.height(12.dp))
            Text(
                text = stringResource(R.string.bio_gate_downgrade_note),
                fontSize = 11.sp,
                color = secondary,
                lineHeight = 16.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}
