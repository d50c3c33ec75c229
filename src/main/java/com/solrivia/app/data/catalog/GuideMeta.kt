package com.solrivia.app.data.catalog

/** what a stored-guide status needs to judge the guide; liveness is decided once over it. */
interface GuideMeta {
    val atSec: Long
    /**
     * zero means no known end; runDry skips it because its range starts at 1.
     */
    val windowToSec: Long
    /**
     * milliseconds, unlike the seconds fields.
     */
    val lastStopMs: Long

    /** no guide data (yet) */
    val isEmpty: Boolean

    /** the guide can no longer show what is on now: either its window end is already at/behind
     *  now, or its newest data is already behind now. */
    fun runDry(nowMs: Long): Boolean =
        windowToSec in 1..(nowMs / 1000) || (!isEmpty && lastStopMs <= nowMs)

    /** a usable, current guide exists: non-empty and not run dry */
    fun usableAt(nowMs: Long): Boolean = !isEmpty && !runDry(nowMs)
}
