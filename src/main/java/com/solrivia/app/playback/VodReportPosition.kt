package com.solrivia.app.playback

import kotlin.ranges.coerceAtLeast

/**
 * The playback position to report for a VOD progress beat. Until the engine's position is confirmed,
 * a raw reading is not trusted: the last known position for this index, or the start position, is
 * reported instead.
 *
 * @param rawPositionMs the engine's current position; negative values count as 0.
 * @param isReady whether the engine is ready.
 * @param lastKnownForIndexMs the last position known for this index, if any.
 * @param effectiveStartMs the position playback starts from.
 * @param positionConfirmed whether the engine's position is confirmed; if so the raw position is
 *   reported unchanged.
 */
object VodReportPosition {
    fun of(
        rawPositionMs: Long,
        isReady: Boolean,
        lastKnownForIndexMs: Long?,
        effectiveStartMs: Long,
        positionConfirmed: Boolean = false,
    ): Long {
        // A negative raw reading counts as 0, which allows the real start check below.
        val raw = rawPositionMs.coerceAtLeast(0L)
        return when {
            // Confirmed position — report through unchanged, including a return to 0.
            positionConfirmed -> raw
            // A ready engine genuinely starting from zero reports its real 0.
            isReady && raw == 0L && effectiveStartMs == 0L -> 0L
            // A last known position of 0 counts as unknown. For example, unconfirmed with raw
            // 5000, last known 0 and start 30000 reports 30000.
            lastKnownForIndexMs != null && lastKnownForIndexMs > 0 -> lastKnownForIndexMs
            // Otherwise fall back to the start position.
            else -> effectiveStartMs.coerceAtLeast(0L)
        }
    }
}
