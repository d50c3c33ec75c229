package com.solrivia.app.data.sync

import com.solrivia.app.data.catalog.ContentItem
import com.solrivia.app.data.favorites.FavoriteChannel
import com.solrivia.app.data.recent.RecentChannel
import com.solrivia.app.data.resume.ResumeEntry
import kotlinx.serialization.Serializable

/**
 * Push-phase request body; kotlinx.serialization encodes every field, so each nested row type must
 * itself be serializable.
 */
@Serializable
internal data class SyncPush(
    val token: String,
    val resume: List<ResumeEntry>,
    val favTitles: List<ContentItem>,
    val favChannels: List<FavoriteChannel>,
    // Reminders rows are pushed here too. Always sent, even when empty.
    val reminders: List<SyncReminder>,
    // Recently-watched local rows. Always sent, even when empty.
    val recentChannels: List<RecentChannel>,
    val del: SyncDel,
)
