package com.solrivia.app.data.catalog.db

/**
 * Resolves EPG freshness for one (account, scope) feed.
 */
class GuidePolicy(
    val accountKey: String,
    /** Feed flavour — partitions the `epg_sync` row. */
    val scope: String,
    /** The fresh-read budget in ms, re-read on every observation (default 24h). */
    private val freshMsNow: () -> Long = { 86400000L },
    /** The stale-read horizon in ms (default 72h). */
    val staleMaxMs: Long = 259200000L,
    /** Instant of the last invalidation, re-read on every observation. Default 0 = never invalidated. */
    private val invalidatedAt: () -> Long = { 0L },
) {
    /** The fresh-read budget for this policy. */
    val freshMs: Long
        get() = freshMsNow()

    /**
     * Is the stored copy at [fetchedAt] still fresh at [now]? Age in `[0, freshMs)` and not stamped
     * before the last invalidation.
     */
    fun isFresh(fetchedAt: Long, now: Long): Boolean =
        fetchedAt >= invalidatedAt() && now - fetchedAt in 0 until freshMs

    /** Was this lineage invalidated after [t]? */
    fun invalidatedSince(t: Long): Boolean = invalidatedAt() > t

    /**
     * Is a stale copy still usable at [now]? Its age may reach the larger of [staleMaxMs] and
     * twice [freshMs].
     */
    fun isUsableStale(fetchedAt: Long, now: Long): Boolean = now - fetchedAt <= maxOf(staleMaxMs, 2 * freshMs)
}
