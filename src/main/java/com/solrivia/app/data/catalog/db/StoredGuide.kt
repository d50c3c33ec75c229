package com.solrivia.app.data.catalog.db

import androidx.room.Entity
import com.solrivia.app.data.catalog.GuideMeta

/**
 * The guide metadata of one account guide, keyed by account, [origin]
 * and [scope]. Implements [GuideMeta]; [windowToSec] and [atSec] are
 * in seconds, [lastStopMs] in milliseconds.
 */
@Entity(tableName = "epg", primaryKeys = ["accountKey", "origin", "scope"])
data class StoredGuide(
    val accountKey: String,
    val origin: String,
    val scope: String,
    val copyId: Long,
    override val windowToSec: Long,
    override val atSec: Long,
    val programCount: Int,
    override val lastStopMs: Long,
    /** Whether the guide is only partially loaded. */
    val partial: Boolean = false,
) : GuideMeta {
    // Empty only when there are no programmes and nothing is still pending.
    override val isEmpty: Boolean get() = programCount == 0 && !partial
}
