package com.milevo.admin.data.auth

/** Gate mode as resolved by [resolveBiometricGateMode]. */
enum class BiometricGateMode { PassThrough, RequireBiometric }
