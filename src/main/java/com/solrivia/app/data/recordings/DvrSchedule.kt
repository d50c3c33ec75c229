/*
 * Describes one scheduled recording of a live stream and derives its identity, capture window and
 * validity from the stored fields. The capture window widens the programme by a fixed pre-roll and
 * a per-schedule post padding.
 */
package com.solrivia.app.data.recordings

import com.solrivia.app.data.xtream.XtLiveStream
import java.security.MessageDigest
import kotlinx.serialization.Serializable

@Serializable
data class DvrSchedule(
    val accountKey: String,
    val accountName: String = "",
    val channel: XtLiveStream,
    val title: String,
    val startMs: Long,
    val stopMs: Long,
    val postPadMs: Long = DEFAULT_POST_ROLL_MS,
    val createdAt: Long = 0L,
    val status: DvrScheduleStatus = DvrScheduleStatus.SCHEDULED,
    val recordingId: String = "",
    val startAttempts: Int = 0,
    val retryAtMs: Long = 0L,
    val lastError: String = "",
    val interruptions: Int = 0,
) {
    // Stable id: hex SHA-256 of account, stream id and start time.
    val id: String get() = MessageDigest.getInstance("SHA-256")
        .digest("dvr\u0000$accountKey\u0000${channel.streamId}\u0000$startMs".toByteArray())
        .joinToString("") { "%02x".format(it) }

    val streamId: Int get() = channel.streamId
    /**
     * Starts one minute early but is clamped at zero, so a startMs of 30_000 gives 0 rather than
     * -30_000.
     */
    val windowStartMs: Long get() = (startMs - PRE_ROLL_MS).coerceAtLeast(0L)
    /**
     * Extends past stopMs by the padding, so with the default padding a stopMs of 3_600_000 gives
     * 3_720_000.
     */
    val windowEndMs: Long get() = stopMs + postPadMs
    val isValid: Boolean
        get() = accountKey.isNotBlank() && channel.streamId > 0 && startMs > 0L &&
            stopMs > startMs && postPadMs >= 0L

    /**
     * Compares only the account and stream, ignoring times and status, so two different programmes
     * on one channel still match.
     */
    fun sameChannel(other: DvrSchedule): Boolean =
        accountKey == other.accountKey && streamId == other.streamId

    companion object {
        const val PRE_ROLL_MS = 60_000L
        const val DEFAULT_POST_ROLL_MS = 2 * 60_000L
        const val WATCHDOG_MS = 5 * 60_000L
        const val MAX_START_ATTEMPTS = 3
        const val MAX_INTERRUPTIONS = 3
        const val START_RETRY_MS = 60_000L
        const val BUSY_RETRY_MS = 15_000L
        const val MIN_RESTART_REMAINING_MS = 30_000L
    }
}
