package com.solrivia.app.data.sync

import com.solrivia.app.data.catalog.ContentItem
import com.solrivia.app.data.favorites.FavoriteChannel
import com.solrivia.app.data.recent.RecentChannel
import com.solrivia.app.data.resume.ResumeEntry

/** Everything that landed in the pull phase of a merge cycle. */
internal data class SyncPull(
    val resume: List<ResumeEntry>,
    val favTitles: List<ContentItem>,
    val favChannels: List<FavoriteChannel>,
    // Reminders remote rows; remindersPresent tells whether the server
    // returned the key at all.
    val reminders: List<SyncReminder>,
    // Recently-watched remote rows; recentPresent tells whether the server
    // returned the key at all.
    val recentChannels: List<RecentChannel>,
    val delResume: Map<String, Long>,
    val delTitles: Map<String, Long>,
    val delChannels: Map<String, Long>,
    val delReminders: Map<String, Long>,
    val delRecent: Map<String, Long>,
    val remindersPresent: Boolean,
    val recentPresent: Boolean,
    // Server's clock captured on the pull exchange. May be null when
    // the server didn't include it.
    val serverNow: Long?,
)
