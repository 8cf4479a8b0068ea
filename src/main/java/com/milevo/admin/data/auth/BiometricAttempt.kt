package com.milevo.admin.data.auth

/**
 * The normalized outcome of a biometric prompt. [BiometricGate] maps raw
 * system callbacks onto this so the decision layer stays framework-free.
 */
enum class BiometricAttempt { Succeeded, Failed, Cancelled }
