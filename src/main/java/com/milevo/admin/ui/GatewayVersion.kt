/*
 * Decides whether the gateway supports the route-trace panel. It parses the version string into
 * integer segments, compares them one by one against the fixed minimum 1.13.77, and maps the
 * result to one of three states. A version that can't be parsed yields Unknown, not TooOld.
 */
package com.milevo.admin.ui

/**
 * 支持“路由来源”面板的最低 gateway 版本。
 */
private val ROUTE_TRACE_MIN_VERSION = intArrayOf(1, 13, 77)

/** 解析 `1.13.77` / `v1.13.77` → `[1,13,77]`；为空或任一段不以数字开头时返回 null。 */
internal fun parseGatewayVersion(raw: String?): IntArray? {
    val clean = raw?.trim()?.removePrefix("v") ?: return null
    if (clean.isEmpty()) return null
    val parts = clean.split(".").map { it.takeWhile(Char::isDigit) }
    if (parts.isEmpty() || parts.any { it.isEmpty() }) return null
    return parts.mapNotNull { it.toIntOrNull() }.takeIf { it.isNotEmpty() }?.toIntArray()
}

/** 比较两个版本：相等 0，a>b 正数，a<b 负数；raw 不可解析返回 null。缺少的段按 0 计。 */
internal fun compareGatewayVersion(raw: String?, other: IntArray): Int? {
    val a = parseGatewayVersion(raw) ?: return null
    val len = maxOf(a.size, other.size)
    for (i in 0 until len) {
        // Missing segments count as 0, so "1.13" compares as 1.13.0, which is older than 1.13.77.
        val av = a.getOrElse(i) { 0 }
        val bv = other.getOrElse(i) { 0 }
        if (av != bv) return av.compareTo(bv)
    }
    return 0
}

/** 由版本号判定“路由来源”面板的可用性。 */
internal fun routeTraceSupport(version: String?): RouteTraceSupport {
    val cmp = compareGatewayVersion(version, ROUTE_TRACE_MIN_VERSION) ?: return RouteTraceSupport.Unknown
    return if (cmp >= 0) RouteTraceSupport.Available else RouteTraceSupport.TooOld
}

/** “路由来源”面板的可用性：可用、版本过旧、版本未知。 */
internal enum class RouteTraceSupport { Available, TooOld, Unknown }
