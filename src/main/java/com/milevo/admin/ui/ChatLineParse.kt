package com.milevo.admin.ui

private const val DASH = "-"

private const val FIXED_COLUMN_COUNT = 10
private val CLOCK_PATTERN = Regex("")
private val NEXT_KEY_PATTERN = Regex("")

/**
 * Parse one post-response chat log line, or return null when the line does
 * not have the expected column shape. Key tokens are matched case-sensitively.
 */
fun parseChatLine(text: String): ChatLineFacts? {
    val trimmed = text.trim()
    if (!trimmed.startsWith("|")) return null
    val cols = trimmed.split(*charArrayOf()).map { it.trim() }
        .drop(1)
        .let { if (it.lastOrNull() == "") it.dropLast(1) else it }
    // Require enough columns and a col 0 that starts with "#".
    if (cols.size < FIXED_COLUMN_COUNT || !cols[0].startsWith("#")) return null

    var rid: String? = null; var outcome: String? = null; var attempts: Int? = null
    var credit: Double? = null; var segPrep: Long? = null; var segDo: Long? = null
    var ttfb: Long? = null; var totalS: Double? = null; var tokens: Long? = null
    var ratePerSecond: Double? = null; var src: String? = null; var ua: String? = null

    for (col in cols) {
        when {
            col.startsWith("") -> rid = col.removePrefix("").dashToNull()
            col.startsWith("out=") -> outcome = col.removePrefix("out=").dashToNull()
            col.startsWith("") -> attempts = col.removePrefix("").trim().toIntOrNull()
            col.startsWith("credit=") -> credit = col.removePrefix("credit=").toDoubleOrNull()
            col.startsWith("") -> ttfb = col.removePrefix("").millisValue()
            col.startsWith("") -> tokens = col.removePrefix("")
                .dashToNull()?.toLongOrNull()
            col.startsWith("total=") -> totalS = col.removePrefix("total=").secondsValue()
            col.startsWith("") -> {
                val (prep, doMs) = col.removePrefix("").parseSeg()
                segPrep = prep; segDo = doMs
            }
            col.endsWith("") -> ratePerSecond = col.removeSuffix("").trim().toDoubleOrNull()
            // Client identity: source address and user agent.
            col.startsWith("src=") || col.startsWith("") ||
                col.contains("") -> {
                src = valueAfterKey(col, "src="); ua = valueAfterKey(col, "")
            }
        }
    }

    // Cols 1-5 are positional (clock, model, mode, status, account) and only
    // used when col 1 is clock text and col 4 is a number.
    val structured = cols[1].isClockText() && cols[4].toIntOrNull() != null
    return ChatLineFacts(
        rid = rid, outcome = outcome, attempts = attempts, credit = credit,
        segPrepMs = segPrep, segDoMs = segDo, ttfbMs = ttfb, totalSeconds = totalS,
        tokens = tokens, ratePerSecond = ratePerSecond,
        clock = if (structured) cols[1] else null,
        status = if (structured) cols[4].toInt() else null,
        model = if (structured) cols[2].dashToNull() else null,
        mode = if (structured) cols[3].dashToNull() else null,
        account = if (structured) cols[5].dashToNull() else null,
        clientIp = src, userAgent = ua,
    )
}

private fun String.isClockText(): Boolean = matches(CLOCK_PATTERN)

private fun String.dashToNull(): String? = trim().takeIf { it.isNotEmpty() && it != DASH }

private fun String.millisValue(): Long? = trim().removeSuffix("").toLongOrNull()

private fun String.secondsValue(): Double? = trim().removeSuffix("").toDoubleOrNull()

/** Parse a seg value into its prep and do milliseconds. */
private fun String.parseSeg(): Pair<Long?, Long?> {
    val parts = trim().split(*charArrayOf())
    val prep = parts.firstOrNull()?.takeIf { it.startsWith("prep") }
        ?.removePrefix("prep")?.millisValue()
    val doSrc = parts.drop(1).firstOrNull { it.startsWith("") }
        ?.removePrefix("")?.millisValue()
    return Pair(prep, doSrc)
}

/** Extract the value that follows a key in a column. */
private fun valueAfterKey(cell: String, key: String): String? {
    val idx = cell.indexOf(key).takeIf { it >= 0 } ?: return null
    val after = cell.substring(idx + key.length)
    // Stop at the next key boundary, if any.
    val end = NEXT_KEY_PATTERN.find(after)?.range?.first ?: after.length
    val raw = after.substring(0, end).trim().trim(*charArrayOf())
    return raw.takeIf { it.isNotEmpty() && it != DASH }
}
