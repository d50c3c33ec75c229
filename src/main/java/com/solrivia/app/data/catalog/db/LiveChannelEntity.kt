package com.solrivia.app.data.catalog.db

import androidx.room.Entity
import androidx.room.Index

/** Live-channel row; indexed on categoryId so a category filter is an index scan. */
@Entity(
    tableName = "live_channel",
    primaryKeys = ["accountKey", "streamId"],
    indices = [
        Index("accountKey", "categoryId"),                      // category filter
        Index("accountKey", "position"),                        // default sort order
        Index("accountKey", "searchName"),                      // search scope
    ],
)
/**
 * The primary key is accountKey plus streamId, so one streamId may exist under several accounts.
 * This is why every query filters by accountKey, the leading column of each index.
 */
data class LiveChannelEntity(
    val accountKey: String,
    val position: Int,
    val streamId: Int,
    val num: Int,
    val name: String,
    /// Normalised form of [name] used by the search.
    val searchName: String,
    val icon: String,
    val epgChannelId: String,
    val categoryId: String,
    /// Catch-up flag; archived channels have it set to 1.
    val tvArchive: Int,
    /// Length of the catch-up archive.
    val tvArchiveDuration: Int,
    /// When the channel was added.
    val added: Long,
)
