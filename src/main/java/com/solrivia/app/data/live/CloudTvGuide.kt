package com.solrivia.app.data.live

import com.solrivia.app.data.xtream.EpgProgram

/**
 * CloudTV-tier guide scope, folding the Xtream base (when the playlist supplied it)
 * over the CloudTV extra-EPG overlay.
 *
 * The base serves a sid when it is present; otherwise the overlay serves as the
 * guide when it covers the sid. The upcoming takers go through [GuideMerge.row],
 * and overlay availability is checked with [GuideMerge.extraAt].
 */
internal class CloudTvGuide private constructor(
    private val base: Map<Int, List<EpgProgram>>?,
    private val baseError: Exception?,
    private val extra: ExtraEpgOverlay.ExtraState?,
) {
    /**
     * An empty map counts as no base here, but the null checks in shortEpg, guideEpg, titles and
     * of accept an empty map and skip the overlay-coverage check.
     */
    private fun hasBase(): Boolean = base != null && base.isNotEmpty()

    /** Whether the active overlay has at least one row for [sid]. */
    private suspend fun covered(sid: Int, nowMs: Long): Boolean {
        val e = GuideMerge.extraAt(extra, nowMs) ?: return false
        val ch = e.matches?.get(sid) ?: return false
        // A start bound of Long.MIN_VALUE with a limit of 1 asks for any single row at any time,
        // so this only tests whether a row exists.
        return extra!!.reader!!.row(ch, Long.MIN_VALUE, 1).isNotEmpty()
    }

    /** The error to surface when neither base nor overlay has data: the base
     * error if there is one, otherwise a generic unavailable error. */
    private fun unavailable(): Exception =
        baseError ?: IllegalStateException("CloudTV guide unavailable")

    /** Upcoming rows for [sid] from [GuideMerge.row], keeping only those that end
     * after [nowMs] and capped at [limit]. */
    private suspend fun upcoming(sid: Int, limit: Int, nowMs: Long): List<EpgProgram> {
        // Truncates toward zero: 1_700_000_123_456 ms gives 1_700_000_123 s.
        val nowSec = nowMs / 1000
        // The merged result is filtered and capped again, so overlay rows also drop anything
        // already ended and respect limit. A null result becomes an empty list.
        return (GuideMerge.row(sid, hasBase(), extra, nowMs, nowSec, limit,
            baseRow = {
                (base?.get(sid) ?: emptyList())
                    .filter { it.stopMs > nowMs }.take(limit)
            },
            baseHasFuture = {
                (base?.get(sid) ?: emptyList()).any { it.stopMs > nowMs }
            },
        ) ?: emptyList()).filter { it.stopMs > nowMs }.take(limit)
    }

    /** Short EPG: base-supplied wins; else the overlay is the guide when it
     * covers the sid; neither ⇒ the unavailable error. */
    suspend fun shortEpg(sid: Int, limit: Int, nowMs: Long): List<EpgProgram> {
        // Only a null base triggers the check. An empty base map skips it and returns an empty
        // list.
        if (base == null && !covered(sid, nowMs)) throw unavailable()
        return upcoming(sid, limit, nowMs)
    }

    /** Per-channel guide: base-supplied wins; else the overlay when it covers
     * the sid; neither ⇒ null. */
    suspend fun guideEpg(sid: Int, limit: Int, nowMs: Long): List<EpgProgram>? {
        if (base == null && !covered(sid, nowMs)) return null
        return upcoming(sid, limit, nowMs)
    }

    /** Current programme titles per stream. Without a base, at least one of the
     * streams must be covered by the overlay, otherwise the unavailable error. */
    suspend fun titles(streamIds: List<Int>, nowMs: Long): Map<Int, String> {
        if (base == null) {
            var any = false
            // Stops at the first covered stream. An empty streamIds list with no base always
            // throws.
            for (id in streamIds) if (covered(id, nowMs)) { any = true; break }
            if (!any) throw unavailable()
        }
        return GuideMerge.titles(streamIds, hasBase(), extra, nowMs,
            baseTitles = { ids -> currentProgramTitles(base ?: emptyMap(), ids, nowMs) },
            // Streams whose base rows still have a programme ending after nowMs.
            baseWithFuture = { sids ->
                sids.filter {
                    (base?.get(it) ?: emptyList()).any { p -> p.stopMs > nowMs }
                }.toSet()
            })
    }

    companion object {
        /** Built only when there is something to serve: a base map or an active
         * overlay snapshot; otherwise throws the base error, or a generic error
         * when there is none. */
        fun of(
            base: Map<Int, List<EpgProgram>>?,
            baseError: Exception?,
            extra: ExtraEpgOverlay.ExtraState?,
            nowMs: Long,
        ): CloudTvGuide {
            // Only checks that the overlay is active at nowMs, not that it covers any particular
            // sid. Per-sid coverage is checked at each call.
            if (base == null && GuideMerge.extraAt(extra, nowMs) == null)
                throw baseError ?: IllegalStateException("no CloudTV guide")
            return CloudTvGuide(base, baseError, extra)
        }
    }
}
