package com.milevo.admin.data.auth

/** What to do after a biometric attempt, as decided by [biometricFollowUp]. */
enum class BiometricFollowUp { EnterSession, OfferRetry, DowngradeToKey }
