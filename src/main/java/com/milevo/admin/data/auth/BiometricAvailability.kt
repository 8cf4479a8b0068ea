package com.milevo.admin.data.auth

/** What this device can do right now, collapsed from the raw biometric API. */
enum class BiometricAvailability { NoHardware, NoEnrollment, Unavailable, Ready }
