/*
 * Turns nullable routing statistics into display values: totals, per-tier rows, percent labels and
 * bar widths. Every count is clamped to zero or more, and missing stats count as empty, so callers
 * never see negatives or nulls. genericRouteLayers returns one row per known tier in enum order,
 * with every share taken from the same total. It adds a tier-0 row only when keys that aren't
 * integers 1 to 4 have hits.
 */
package com.milevo.admin.ui

import com.milevo.admin.data.dto.GenericRouteStats

internal fun genericRouteTotalHits(stats: GenericRouteStats?): Long {
    return stats
        ?.hitsByLayer
        ?.values
        ?.fold(0L) { acc, hits -> acc + hits.coerceAtLeast(0L) }
        ?: 0L
}

internal fun genericRouteDegrades(stats: GenericRouteStats?): Long {
    return (stats?.degrades24h ?: 0L).coerceAtLeast(0L)
}

internal fun genericRouteHits(stats: GenericRouteStats?, tier: Int): Long {
    return (stats?.hitsByLayer?.get(tier.toString()) ?: 0L).coerceAtLeast(0L)
}

internal fun genericRouteLayers(stats: GenericRouteStats?): List<GenericRouteLayerStat> {
    val total = genericRouteTotalHits(stats)
    val knownLayers = GenericRouteTier.entries.map { entry ->
        val hits = genericRouteHits(stats, entry.tier)
        GenericRouteLayerStat(
            tier = entry.tier,
            hits = hits,
            sharePermille = sharePermille(hits, total),
        )
    }
    // 不属于已知层级 1..4 的键合并为 tier 0
    val unknownHits = (stats?.hitsByLayer ?: emptyMap())
        .filterKeys { tier ->
            val value = tier.toIntOrNull()
            value == null || value !in 1..4
        }
        .values
        .fold(0L) { acc, hits -> acc + hits.coerceAtLeast(0L) }
    return if (unknownHits > 0L) {
        knownLayers + GenericRouteLayerStat(
            tier = 0,
            hits = unknownHits,
            sharePermille = sharePermille(unknownHits, total),
        )
    } else {
        knownLayers
    }
}

internal fun genericRoutePercentText(part: Long, total: Long): String {
    if (total <= 0L || part <= 0L) return "0%"
    // Rounds half up: 1 of 3 gives (100 + 1) / 3 = 33. 1 of 201 gives (100 + 100) / 201 = 0, which
    // shows as "<1%" because part is positive.
    val percent = ((part * 100L) + (total / 2L)) / total
    val safePercent = percent.coerceAtMost(100L)
    return if (safePercent <= 0L) "<1%" else "$safePercent%"
}

internal fun genericRouteDegradePercentText(stats: GenericRouteStats?): String {
    return genericRoutePercentText(genericRouteDegrades(stats), genericRouteTotalHits(stats))
}

internal fun genericRouteBarFraction(part: Long, total: Long): Float {
    if (total <= 0L || part <= 0L) return 0f
    // Any positive part gets at least 2% of the bar, so small tiers stay visible.
    return (part.toFloat() / total.toFloat()).coerceIn(0f, 1f).coerceAtLeast(0.02f)
}

private fun sharePermille(part: Long, total: Long): Int {
    if (total <= 0L || part <= 0L) return 0
    return ((part * 1_000L + total / 2L) / total).toInt().coerceIn(0, 1_000)
}
