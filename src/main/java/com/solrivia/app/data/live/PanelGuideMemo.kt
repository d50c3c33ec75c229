package com.solrivia.app.data.live

import com.solrivia.app.data.catalog.GuideMeta
import com.solrivia.app.data.catalog.ResolverFetch

/**
 * The panel-guide memo as a pure transition: the current guide data, when it was fetched and the
 * generation it belongs to.
 */
data class PanelGuideMemo<T : GuideMeta>(
    val data: T?,
    /** Fetch time of the current [data]. */
    val fetchedAt: Long,
    /** Generation these contents belong to. */
    val gen: Int,
) {
    /**
     * The next snapshot after a refresh cycle observes [fresh] (null when nothing was fetched).
     * [diskFresh] decides whether a disk result fetched at the given time may advance the generation.
     */
    fun after(
        fresh: ResolverFetch<T>?,
        now: Long,
        gen: Int,
        diskFresh: (Long) -> Boolean,
    ): PanelGuideMemo<T> {
        val existing = data
        val hadData = existing != null && existing.usableAt(now)
        if (fresh == null) {
            // Nothing fetched: keep the snapshot unless it ran dry.
            return if (existing == null || existing.runDry(now)) copy(data = null) else this
        }
        if (fresh.fromDisk) {
            // A disk result replaces usable data only when it is non-empty and not older; the
            // generation advances only for a fetch not older than this memo that [diskFresh] accepts.
            val shouldAdopt = !hadData || (fresh.value?.isEmpty == false && fresh.value.atSec >= (existing?.atSec ?: 0L))
            return PanelGuideMemo(
                data = if (shouldAdopt) fresh.value else existing,
                fetchedAt = if (shouldAdopt) fresh.fetchedAt else maxOf(fetchedAt, fresh.fetchedAt),
                gen = if (fresh.fetchedAt >= fetchedAt && diskFresh(fresh.fetchedAt)) gen else this.gen,
            )
        }
        // A fetched result wins unless it is empty while the current data is still usable.
        return PanelGuideMemo(
            data = if (fresh.value?.isEmpty == false || !hadData) fresh.value else existing,
            fetchedAt = fresh.fetchedAt,
            gen = gen,
        )
    }
}
