/*
 * Turns request log entries into display data for a logs screen: window summaries, filter counts,
 * a rhythm chart of 36 five-minute bars, day groups, date and time labels, and resource lookups.
 * Each entry falls into exactly one of three classes: ok, interrupted (via isInterruptedLog), or
 * otherwise failed. Because summaries, filters and buckets all test ok first and then
 * isInterruptedLog, their counts agree. The rhythm chart turns both the current time and each
 * entry's wall clock into minutes from the epoch, so bar indexes come from plain minute
 * differences. Keys from logTodayKey are compared with logDateKey output to choose the today and
 * yesterday labels.
 */
package com.milevo.admin.ui

import com.milevo.admin.R
import com.milevo.admin.data.dto.RequestLogEntry
import java.time.LocalDate
import java.util.Calendar
import java.util.Locale

/**
 * 日志页「节律图」是一张固定 36 根柱（约三小时，每根 5 分钟）的时间条。
 * 它只是原始日志的紧凑可视化，不引入新的统计口径；每根柱的统计来自其落在该
 * 时间窗内的全部日志。
 */
/** 节律图柱数。 */
const val RHYTHM_BARS = 36

/** 每根节律柱覆盖的分钟数。 */
const val RHYTHM_STEP_MINUTES = 5

/**
 * 「中断」日志的判定：`ok == false && outcome == "interrupted"`，与 `ok` 互斥。
 */
fun isInterruptedLog(entry: RequestLogEntry): Boolean =
    !entry.ok && entry.outcome == "interrupted"

/**
 * 汇总一个时间窗的多请求指标。纯函数，不做 IO。
 *
 * - 成功数 = `ok` 条目；中断数 = [isInterruptedLog]；其余（`ok==false` 且非中断）
 *   归失败，使「成功 + 中断 + 失败 == 作用域合计」。
 * - 成功率基于 **作用域合计**；无日志时为 0（不除零），平均成功耗时仅在 `ok` 条目
 *   上取平均，无成功条目时为 0。
 * - credit 仅在条目 `creditKnown` 时累加；只要有一条带它就 [LogsWindow.hasCredit]。
 */
fun summarizeLogs(entries: List<RequestLogEntry>): LogsWindow {
    var ok = 0
    var interrupted = 0
    var failed = 0
    var durationOkMs = 0L
    var creditSum = 0.0
    var creditKnown = false
    for (entry in entries) {
        // The ok branch is checked first, so each entry increments exactly one counter and ok +
        // interrupted + failed equals entries.size.
        when {
            entry.ok -> {
                ok++
                durationOkMs += entry.durationMs
            }
            isInterruptedLog(entry) -> interrupted++
            else -> failed++
        }
        // Credit is tracked apart from the outcome, so failed entries can add credit too. A known
        // entry whose credit is null adds 0 but still sets hasCredit.
        if (entry.creditKnown) {
            creditSum += entry.credit ?: 0.0
            creditKnown = true
        }
    }
    val total = entries.size
    // Example: 3 ok out of 4 entries gives 75.0 percent. The average uses integer division, so ok
    // durations of 1000 and 1001 ms average to 1000.
    return LogsWindow(
        total = total,
        succeeded = ok,
        failed = failed,
        interrupted = interrupted,
        successRatePercent = if (total == 0) 0.0 else ok * 100.0 / total,
        avgSucceededDurationMs = if (ok == 0) 0L else durationOkMs / ok,
        creditSum = creditSum,
        hasCredit = creditKnown,
    )
}

/**
 * 判定日志是否落在某筛选器下。纯函数：[LogFilter.All] 恒真，否则按 [isInterruptedLog] 判定
 * （失败 = `ok==false && !interrupted`，与 [summarizeLogs] 同一口径）。
 */
fun matchesLogFilter(entry: RequestLogEntry, filter: LogFilter): Boolean = when (filter) {
    LogFilter.All -> true
    LogFilter.Succeeded -> entry.ok
    // Excluding interrupted entries here means the Succeeded, Failed and Interrupted counts always
    // add up to the All count.
    LogFilter.Failed -> !entry.ok && !isInterruptedLog(entry)
    LogFilter.Interrupted -> isInterruptedLog(entry)
}

/** 各筛选 chip 下显示的条目数（该作用域内），按 [LogFilter.entries] 顺序、保留 0。 */
fun logFilterCounts(entries: List<RequestLogEntry>): Map<LogFilter, Int> =
    LogFilter.entries.associateWith { f -> entries.count { matchesLogFilter(it, f) } }

/**
 * Reads the millis in the default time zone and drops seconds. Example: day N at 00:05 minus day
 * N-1 at 23:58 gives 7 minutes.
 */
private fun wallMinutesOf(millis: Long): Long {
    val now = Calendar.getInstance().apply { timeInMillis = millis }
    // The date is counted in real days, so differences stay exact across month and year ends.
    val dateTag = dayNumber(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH))
    return dateTag * 1440L + now.get(Calendar.HOUR_OF_DAY) * 60L + now.get(Calendar.MINUTE)
}

/** Days since the epoch of a wall-clock date; an out-of-range month or day rolls over. */
private fun dayNumber(year: Int, month: Int, day: Int): Long =
    LocalDate.of(year, 1, 1).plusMonths(month - 1L).plusDays(day - 1L).toEpochDay()

/**
 * 将日志分桶进 [RHYTHM_BARS] 根 [RHYTHM_STEP_MINUTES] 分钟柱，最后一根覆盖当前分钟。
 * 落在窗口之外或无法解析时间的日志被忽略。每根柱统计全部日志、失败与中断。
 */
fun bucketLogs(entries: List<RequestLogEntry>, nowMillis: Long = System.currentTimeMillis()): List<LogBucket> {
    val nowWall = wallMinutesOf(nowMillis)
    // Every bar starts at zero, so bars with no traffic still appear and the list length is always
    // RHYTHM_BARS.
    val buckets = MutableList(RHYTHM_BARS) { LogBucket(0, 0, 0) }
    entries.forEach { entry ->
        val wall = entry.time.wallClock() ?: return@forEach
        // 与 wallMinutesOf 相同的墙钟分钟编码
        val wallMinutes = dayNumber(wall.year, wall.month, wall.day) * 1440L +
            wall.hour * 60L + wall.minute
        // A gap of 0–4 minutes maps to index 35, 5–9 minutes to 34, and 175–179 minutes to 0. A
        // gap of 180 gives -1 and is dropped. Integer division truncates toward zero, so an entry
        // 1–4 minutes in the future still lands in bar 35, while one 5 or more minutes ahead gives
        // 36 and is dropped.
        val index = (RHYTHM_BARS - 1) - ((nowWall - wallMinutes) / RHYTHM_STEP_MINUTES).toInt()
        if (index !in 0 until RHYTHM_BARS) return@forEach
        val bucket = buckets[index]
        // Uses the same order as summarizeLogs (ok, then interrupted, then failed), so bar totals
        // match the summary classes.
        buckets[index] = when {
            entry.ok -> bucket.copy(count = bucket.count + 1)
            isInterruptedLog(entry) -> bucket.copy(
                count = bucket.count + 1,
                interrupted = bucket.interrupted + 1,
            )
            else -> bucket.copy(count = bucket.count + 1, failed = bucket.failed + 1)
        }
    }
    return buckets
}

/** 该作用域三小时窗内没有任何请求，节律图进入空态（零值柱条）。 */
fun rhythmIsEmpty(buckets: List<LogBucket>): Boolean = buckets.all { it.count == 0 }

/** `yyyy-MM-dd` 键的本地日期；缺失或损坏时间为 null（调用方把这类日志归入「更早」）。 */
private val DATE_KEY_PATTERN = Regex("""\d{4}-\d{2}-\d{2}""")

/**
 * Only the shape of the first ten characters is checked, so a key with month 13 still passes. A
 * null or shorter time yields null.
 */
fun logDateKey(time: String?): String? = time?.take(10)?.takeIf { it.matches(DATE_KEY_PATTERN) }

/**
 * 把服务器已排好序的日志按日期分组。**保序、纯函数**：只合并相邻同键、
 * 绝不重排，因此组内与组间都保持原序。损坏时间归入键为 `""` 的「更早」组。
 */
fun groupLogsByDay(entries: List<RequestLogEntry>): List<LogDay> {
    val days = ArrayList<LogDay>()
    entries.forEach { entry ->
        val key = logDateKey(entry.time).orEmpty()
        // Only the last group is merged with. A key that comes back after a different key starts a
        // new group, so keys can repeat in the result.
        val last = days.lastOrNull()
        if (last != null && last.key == key) {
            days[days.lastIndex] = last.copy(entries = last.entries + entry)
        } else {
            days.add(LogDay(key, listOf(entry)))
        }
    }
    return days
}

/** 日志日期短标签：今天 / 昨天（来自 i18n）；其余为 null（渲染原始日期，绝不硬编码「周一」）。 */
fun logDayLabelRes(key: String, todayKey: String, yesterdayKey: String): Int? = when (key) {
    todayKey -> R.string.log_today
    yesterdayKey -> R.string.log_yesterday
    else -> null
}

/** `yyyy-MM-dd` → 本地化日期（`M 月 D 日`）；损坏返回空串。 */
fun logDateText(key: String): String {
    // A blank or corrupt key splits into fewer than three parts and returns "". toIntOrNull drops
    // leading zeros, so "07" becomes 7.
    val parts = key.split("-")
    if (parts.size != 3) return ""
    val month = parts[1].toIntOrNull() ?: return ""
    val day = parts[2].toIntOrNull() ?: return ""
    return "$month 月 $day 日"
}

/** 本地墙钟 `HH:mm`（测试注入 [nowMillis]）。 */
fun logTimeText(nowMillis: Long = System.currentTimeMillis()): String {
    val now = Calendar.getInstance().apply { timeInMillis = nowMillis }
    return String.format(
        Locale.ROOT,
        "%02d:%02d",
        now.get(Calendar.HOUR_OF_DAY),
        now.get(Calendar.MINUTE),
    )
}

/**
 * 本地日期键 `yyyy-MM-dd`；[dayOffset] 相对「今天」（0=今天、-1=昨天）。用于锚定今天/昨天标签。
 */
fun logTodayKey(dayOffset: Int = 0, nowMillis: Long = System.currentTimeMillis()): String {
    // Calendar.add rolls across month and year ends. Example: offset -1 on the first day of a year
    // gives the last day of the previous year.
    val c = Calendar.getInstance().apply { timeInMillis = nowMillis; add(Calendar.DAY_OF_YEAR, dayOffset) }
    return String.format(
        Locale.ROOT,
        "%04d-%02d-%02d",
        c.get(Calendar.YEAR),
        c.get(Calendar.MONTH) + 1,
        c.get(Calendar.DAY_OF_MONTH),
    )
}

/** 日志卡按 `outcome`（success/stream_error/interrupted/http_error）取文案；其余为 null。 */
fun logOutcomeRes(outcome: String): Int? = when (outcome) {
    "success" -> R.string.log_pill_ok
    "interrupted" -> R.string.log_pill_interrupted
    "stream_error" -> R.string.log_outcome_stream_error
    "http_error" -> R.string.log_outcome_http_error
    else -> null
}

/**
 * 单条日志的 token 合计：三项用量全缺时为 null；否则优先 [RequestLogEntry.totalTokens]，
 * 再退回 prompt + completion（缺项按 0 计）。
 */
fun logTokenTotal(entry: RequestLogEntry): Long? {
    // Example: prompt 10 with completion and total both null gives 10. When totalTokens is present
    // it wins, even if it differs from prompt + completion.
    if (entry.promptTokens == null && entry.completionTokens == null && entry.totalTokens == null) {
        return null
    }
    return entry.totalTokens ?: ((entry.promptTokens ?: 0L) + (entry.completionTokens ?: 0L))
}

/**
 * 主标题: 有非空白 model 用 model,否则退回 path;两者都空白时为 null。
 */
fun logPrimaryTitle(entry: RequestLogEntry): String? =
    entry.model?.takeIf { it.isNotBlank() } ?: entry.path.takeIf { it.isNotBlank() }
