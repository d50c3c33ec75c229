/*
 * Holds one recording's metadata as a serializable value; defaults let entries with absent fields
 * still decode, and the duration is computed from the timestamps.
 */
package com.solrivia.app.data.recordings

import kotlinx.serialization.Serializable

@Serializable
data class RecordingMeta(
    val id: String,
    val fileName: String,
    val title: String,
    val channelName: String = "",
    val channelId: Int = 0,
    val channelIcon: String = "",
    val accountKey: String = "",
    val accountName: String = "",
    val startedAt: Long = 0,
    val endedAt: Long = 0,
    val plannedEndAt: Long = 0,
    val bytes: Long = 0,
    val complete: Boolean = false,
    val error: String = "",
) {
    /**
     * Returns 0 unless endedAt is later than startedAt, e.g. 1000 to 4000 gives 3000, while an
     * unset endedAt of 0 gives 0.
     */
    val durationMs: Long
        get() = if (endedAt > startedAt) endedAt - startedAt else 0
}
