package com.milevo.admin.data.dto

private val PROVABLY_LIVE_PREFIXES = setOf("cn", "global")

/** Domain prefix of a catalog id — "global:openai/gpt-4o" → "global" (empty if no `:`). */
val ModelCatalogEntry.domainPrefix: String get() = id.substringBefore(':', missingDelimiterValue = "")

/** Find the catalog entry for a model id, or null if it isn't in this (possibly partial) catalog. */
fun ModelCatalogResponse.entryById(modelId: String): ModelCatalogEntry? =
    models.firstOrNull { it.id == modelId }

/**
 * True only when the catalog shows this model id as live.
 *
 * Proven-live requires:
 *  - the id has a domain prefix of "cn" or "global", AND
 *  - there is NO `fetch_errors` entry whose prefix matches that domain (e.g. "global:" would NOT be
 *    proven if `fetch_errors` contains a "global:…" entry).
 */
fun ModelCatalogResponse.isProvablyLive(entry: ModelCatalogEntry): Boolean {
    val prefix = entry.domainPrefix
    // Ids without a colon have an empty prefix and are rejected here.
    if (prefix !in PROVABLY_LIVE_PREFIXES) return false
    // The trailing colon keeps "cn" from matching an error for another prefix like "cnx:"; one
    // error for a domain disqualifies every model in it.
    val hasProviderError = fetchErrors.any { it.startsWith("$prefix:") }
    return !hasProviderError
}
