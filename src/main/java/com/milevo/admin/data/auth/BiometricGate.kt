/*
 * Wraps the androidx biometric API for one activity: availability() collapses canAuthenticate
 * codes into BiometricAvailability, and prompt() shows the system dialog and reports a
 * BiometricAttempt. Both calls use the same AUTHENTICATORS value, so a Ready result matches what
 * the prompt will accept.
 */
package com.milevo.admin.data.auth

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * Launches the system BiometricPrompt.
 */
class BiometricGate(private val activity: FragmentActivity) {

    private val manager = BiometricManager.from(activity)

    /**
     * Only success, no enrollment and no hardware get their own values; every other result code
     * collapses to Unavailable.
     */
    fun availability(): BiometricAvailability = when (
        manager.canAuthenticate(AUTHENTICATORS)
    ) {
        BiometricManager.BIOMETRIC_SUCCESS -> BiometricAvailability.Ready
        BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> BiometricAvailability.NoEnrollment
        BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> BiometricAvailability.NoHardware
        else -> BiometricAvailability.Unavailable
    }

    /**
     * Shows the system prompt with a negative button and reports the outcome
     * through [onResult].
     */
    fun prompt(
        title: String,
        subtitle: String,
        negativeText: String,
        onResult: (BiometricAttempt) -> Unit,
    ) {
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                onResult(BiometricAttempt.Succeeded)
            }
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                // User dismissal, the negative button and system cancellation count as Cancelled;
                // any other error code, such as a lockout, is reported as Failed.
                val cancelled = errorCode == BiometricPrompt.ERROR_USER_CANCELED ||
                    errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON ||
                    errorCode == BiometricPrompt.ERROR_CANCELED
                onResult(
                    if (cancelled) BiometricAttempt.Cancelled else BiometricAttempt.Failed,
                )
            }
        }
        // The negative button text is required because the allowed authenticators exclude device
        // credential; otherwise build() rejects the info.
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setNegativeButtonText(negativeText)
            .setAllowedAuthenticators(AUTHENTICATORS)
            .build()
        // The main executor makes onResult run on the main thread.
        BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback)
            .authenticate(info)
    }

    private companion object {
        @Suppress("DEPRECATION")
        const val AUTHENTICATORS = BiometricManager.Authenticators.BIOMETRIC_WEAK
    }
}
