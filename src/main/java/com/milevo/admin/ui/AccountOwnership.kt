package com.milevo.admin.ui

/**
 * 账号归属：归属类型 [kind]、归属用户 [uid] 与 server 给出的原始 owner 值 [rawOwner]。
 */
data class AccountOwnership(
    val kind: OwnershipKind,
    val uid: String?,
    val rawOwner: String?,
)
