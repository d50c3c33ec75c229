/*
 * Carries the per-section tombstone maps, key to delete time, sent in each sync push.
 */
package com.solrivia.app.data.sync

import kotlinx.serialization.Serializable

/**
 * Field names match the del sections that parsePull reads back.
 */
@Serializable
internal data class SyncDel(
    val resume: Map<String, Long> = emptyMap(),
    val favTitles: Map<String, Long> = emptyMap(),
    val favChannels: Map<String, Long> = emptyMap(),
    val reminders: Map<String, Long> = emptyMap(),
    val recentChannels: Map<String, Long> = emptyMap(),
)
