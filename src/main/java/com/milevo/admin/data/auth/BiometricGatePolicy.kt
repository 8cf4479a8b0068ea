package com.milevo.admin.data.auth

const val MAX_BIOMETRIC_ATTEMPTS = 2

/** Longest an app may sit in the background before re-locking on foreground. */
const val BIOMETRIC_RELOCK_AFTER_MILLIS: Long = 60_000L

/**
 * Biometric is required only when a credential exists, the session is still
 * locked, no downgrade has happened and the device is ready to authenticate.
 */
fun resolveBiometricGateMode(
    hasCredential: Boolean,
    unlocked: Boolean,
    downgraded: Boolean,
    availability: BiometricAvailability,
): BiometricGateMode = when {
    !hasCredential -> BiometricGateMode.PassThrough
    unlocked -> BiometricGateMode.PassThrough
    downgraded -> BiometricGateMode.PassThrough
    availability != BiometricAvailability.Ready -> BiometricGateMode.PassThrough
    else -> BiometricGateMode.RequireBiometric
}

/**
 * [attemptsAfterThis] is the number of failed attempts including the one just
 * reported, so the second consecutive failure downgrades to the key.
 */
fun biometricFollowUp(
    attempt: BiometricAttempt,
    attemptsAfterThis: Int,
): BiometricFollowUp = when (attempt) {
    BiometricAttempt.Succeeded -> BiometricFollowUp.EnterSession
    BiometricAttempt.Cancelled -> BiometricFollowUp.DowngradeToKey
    BiometricAttempt.Failed -> if (attemptsAfterThis < MAX_BIOMETRIC_ATTEMPTS) {
        BiometricFollowUp.OfferRetry
    } else {
        BiometricFollowUp.DowngradeToKey
    }
}

fun shouldRelockOnResume(backgroundedForMillis: Long): Boolean =
    backgroundedForMillis >= BIOMETRIC_RELOCK_AFTER_MILLIS
