/*
 * Holds the values read from one chat log line as nullable fields that default to null, so any
 * value the line lacks stays null. The fields cover request identity and outcome, segment and
 * total timings, token counts and rate, the positional clock, model, mode, status and account, and
 * the client address and user agent.
 */
package com.milevo.admin.ui

/**
 * Fields parsed from one chat log line; every field is optional.
 */
data class ChatLineFacts(
    val rid: String? = null,
    val outcome: String? = null,
    val attempts: Int? = null,
    val credit: Double? = null,
    // milliseconds
    val segPrepMs: Long? = null,
    val segDoMs: Long? = null,
    val ttfbMs: Long? = null,
    val totalSeconds: Double? = null,
    val tokens: Long? = null,
    val ratePerSecond: Double? = null,  // tokens per second
    val clock: String? = null,          // raw wall-clock text
    val status: Int? = null,
    val model: String? = null,
    val mode: String? = null,
    val account: String? = null,
    val clientIp: String? = null,
    val userAgent: String? = null,
) {
    /**
     * True only when every one of the seventeen fields is null; any single set field, even a zero
     * count, makes it false.
     */
    val isEmpty: Boolean
        get() = rid == null && outcome == null && attempts == null && credit == null &&
            segPrepMs == null && segDoMs == null && ttfbMs == null &&
            totalSeconds == null && tokens == null && ratePerSecond == null &&
            clock == null && status == null && model == null && mode == null &&
            account == null && clientIp == null && userAgent == null
}
