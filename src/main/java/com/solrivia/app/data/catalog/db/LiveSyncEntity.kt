package com.solrivia.app.data.catalog.db

import androidx.room.Entity

/**
 * Live-channel sync marker for one account, source and scope. Each
 * scope has its own marker, so a partially synced account keeps the
 * progress of the scopes that are already done.
 *
 * Two sources: a panel browse ([SOURCE_PANEL]) and a resolver list
 * ([SOURCE_RESOLVER]).
 */
@Entity(
    tableName = "category_sync",
    primaryKeys = ["accountKey", "source", "scope"],
)
/**
 * One row per account, source and scope; the same scope synced from both sources keeps two
 * markers.
 */
data class LiveSyncEntity(
    val accountKey: String,
    val source: String,
    val scope: String,
    /** When this marker was written. */
    val fetchedAt: Long,
    /** When the data for this scope was last written to disk. */
    val diskAt: Long,
    val itemCount: Int,
) {
    /**
     * These values are stored in the source key column; renaming one leaves existing rows under
     * the old key.
     */
    companion object {
        const val SOURCE_PANEL = "PANEL"
        const val SOURCE_RESOLVER = "RESOLVER"
    }
}
