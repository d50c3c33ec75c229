package com.solrivia.app.data.catalog.db

/**
 * The sync row as a guide, or null when it has no programmes (unless [emptyIsGuide]) or when its
 * window or its last programme has already ended.
 */
fun EpgSyncEntity.asGuide(nowMs: Long, emptyIsGuide: Boolean): StoredGuide? {
    val guide = StoredGuide(accountKey, origin, scope, copyId, windowToSec, atSec, programCount, lastStopSec * 1000L)
    if (programCount == 0) return guide.takeIf { emptyIsGuide }
    val nowSec = nowMs / 1000L
    // windowToSec below 1 skips the window check; nowMs 5_999 gives nowSec 5, ending windowToSec
    // 5.
    return guide.takeUnless { windowToSec in 1..nowSec || lastStopSec * 1000L <= nowMs }
}
