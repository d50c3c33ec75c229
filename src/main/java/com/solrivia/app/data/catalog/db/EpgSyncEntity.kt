package com.solrivia.app.data.catalog.db

/** Persisted sync state of one EPG feed, keyed by account, origin and scope: when it was fetched,
 *  which copy it points at and which window it covers. */
data class EpgSyncEntity(
    /** The owning account. */
    val accountKey: String,
    /** EPG origin lane, [ORIGIN_PANEL] or [ORIGIN_RESOLVER]. */
    val origin: String,
    /** [GuidePolicy.scope] — which feed flavour this row belongs to. */
    val scope: String,
    /** The copy this row points at. */
    val copyId: Long,
    /** Write instant — freshness timestamp. */
    val fetchedAt: Long,
    val atSec: Long,
    /** Start of the requested window, epoch seconds. */
    val fromSec: Long,
    /** End of the covered window, epoch seconds. */
    val windowToSec: Long,
    /** Last programme's stop instant, epoch seconds. */
    val lastStopSec: Long,
    /** Programme count of the copy. */
    val programCount: Int,
    val complete: Boolean = true,
) {
    /**
     * These strings are stored in the origin column, so changing either value leaves existing rows
     * unmatched by lookups that pass the new constant.
     */
    companion object {
        const val ORIGIN_PANEL = "PANEL"
        const val ORIGIN_RESOLVER = "RESOLVER"
    }
}
