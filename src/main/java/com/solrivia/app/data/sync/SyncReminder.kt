/*
 * Holds one serializable reminder record tied to an account key and stream, with start and stop
 * times.
 */
package com.solrivia.app.data.sync

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent when decoding; the four without defaults are required.
 */
@Serializable
internal data class SyncReminder(
    val accountKey: String,
    val streamId: Int,
    val channelName: String = "",
    val title: String = "",
    val startMs: Long,
    val stopMs: Long,
    val categoryId: String = "",
    val addedAt: Long = 0L,
)
