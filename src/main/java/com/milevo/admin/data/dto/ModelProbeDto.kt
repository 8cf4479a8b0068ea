package com.milevo.admin.data.dto

/**
 * Verdicts must match these strings exactly, case included; any other verdict makes measuredLimit
 * null.
 */
private const val VERDICT_AT_LEAST = "at_least"
private const val VERDICT_CLAMPED = "clamped"

/** Probe result whose verdict is "clamped". */
val ModelProbe.isClamped: Boolean
    get() = verdict == VERDICT_CLAMPED

/** Probe result whose verdict is "at_least". */
val ModelProbe.isAtLeast: Boolean
    get() = verdict == VERDICT_AT_LEAST

/** Valid measured context limit for clamped / at-least verdicts, or `null` when the probe result is not actionable. */
val ModelProbe.measuredLimit: Long?
    get() = measured?.takeIf { it > 0 && (isClamped || isAtLeast) }
