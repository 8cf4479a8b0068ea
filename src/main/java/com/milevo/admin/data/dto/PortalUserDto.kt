package com.milevo.admin.data.dto

/** 余额不限显示的开关:remaining < 0。 */
fun PortalUserView.isUnlimitedBudget(): Boolean = remaining < 0

private const val QIANWEN_PREFIX = "qianwen"

/**
 * Registered upstream prefixes that are stripped from a model id.
 */
private val REGISTERED_MODEL_PREFIXES = setOf(
    "cn", "global", "trae", "qoder", "sub2api",
    QIANWEN_PREFIX, "minimax", "minimax-global", "zcode", "zcode-bigmodel",
)

/**
 * Bare upstream model name: a leading registered prefix — any registered
 * `<prefix>:`, or one starting with `qianwen` — is stripped so
 * `global:claude-sonnet-4.5` resolves to `claude-sonnet-4.5`.
 */
fun bareModelName(modelId: String): String {
    // Only the first colon splits, so "global:cn:x" becomes "cn:x"; one prefix is stripped.
    val i = modelId.indexOf(':')
    if (i < 0) return modelId
    // An unregistered prefix keeps the whole id, colon included.
    return if (stripsOnServer(modelId.substring(0, i))) modelId.substring(i + 1) else modelId
}

/**
 * Any prefix starting with "qianwen" counts, not only an exact match.
 */
private fun stripsOnServer(prefix: String): Boolean =
    prefix in REGISTERED_MODEL_PREFIXES || prefix.startsWith(QIANWEN_PREFIX)
