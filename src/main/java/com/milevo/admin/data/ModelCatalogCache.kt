package com.milevo.admin.data

import com.milevo.admin.data.dto.ModelCatalogResponse
import com.milevo.admin.data.dto.ModelProbeReport

/**
 * Cache of the most recent model catalog + probe report.
 *
 * Threading: the snapshot is written and read under a lock so background
 * completions publish safely and the UI thread can read it synchronously.
 */
class ModelCatalogCache {

    /**
     * Immutable view of the catalog + probe report and whether the last load
     * failed. A snapshot with no [catalog] means "not loaded yet" (or loading).
     *
     * [loadedAtMillis] is the instant the catalog was recorded. It's 0 until
     * something is recorded.
     */
    data class Snapshot(
        val catalog: ModelCatalogResponse? = null,
        val probes: ModelProbeReport? = null,
        val error: PanelError? = null,
        val loadedAtMillis: Long = 0L,
    ) {
        /** True once at least one successful catalog load has been recorded. */
        val hasCatalog: Boolean get() = catalog != null
    }

    private val lock = Any()
    /**
     * Snapshot holds only vals, so the reference returned by current() stays consistent after the
     * lock is released.
     */
    private var snapshot: Snapshot = Snapshot()

    /** Synchronous read of the current snapshot (UI-thread safe). */
    fun current(): Snapshot = synchronized(lock) { snapshot }

    /**
     * Record a fresh catalog. [probeError], if non-null, is kept as the
     * snapshot's error alongside the catalog.
     */
    fun recordSuccess(
        catalog: ModelCatalogResponse,
        probes: ModelProbeReport?,
        atMillis: Long,
        probeError: PanelError? = null,
    ) {
        synchronized(lock) {
            // A new Snapshot replaces the old one whole, so an earlier error is cleared unless
            // probeError is passed.
            snapshot = Snapshot(
                catalog = catalog,
                probes = probes,
                error = probeError,
                loadedAtMillis = atMillis,
            )
        }
    }

    /** Record a load failure. Keeps any previously-loaded catalog underneath. */
    fun recordFailure(error: PanelError) {
        synchronized(lock) {
            // copy keeps catalog, probes and loadedAtMillis, so a failed refresh leaves the older
            // data readable with the error beside it.
            snapshot = snapshot.copy(error = error)
        }
    }

    /** Drop the snapshot. */
    fun clear() {
        // Back to the defaults: hasCatalog is false and loadedAtMillis is 0.
        synchronized(lock) { snapshot = Snapshot() }
    }
}
