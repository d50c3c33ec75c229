@file:JvmName("VlcSessionKt")

package com.solrivia.app.playback.engine

import kotlin.math.abs

/** Whether a pending VOD seek keeps an end event from counting as a clean end.
 *
 * A timed-out seek with a confirmed tick only blocks while the confirmed
 * position is still within two seconds of where the seek started. */
fun seekBlocksCleanEnd(
    seekPending: Boolean,
    seekTimedOut: Boolean,
    confirmedTickSeen: Boolean,
    confirmedTimeMs: Long,
    confirmedAtSeekStart: Long,
): Boolean {
    if (!seekPending) return false
    // Not timed out, or timed out without a confirmed tick, still blocks.
    if (!seekTimedOut || !confirmedTickSeen) return true
    // Example: seek started at 60000, confirmed 61500 gives a difference of 1500, so it blocks; at
    // 63000 it no longer blocks.
    return abs(confirmedTimeMs - confirmedAtSeekStart) <= 2_000L
}

/** A VOD end is clean when no seek is pending and the confirmed position
 * reaches the known length (within the tolerance, capped at a tenth of the
 * length); without a known length, any confirmed positive position counts. */
fun classifyVodEndClean(
    lengthMs: Long,
    confirmedTimeMs: Long,
    confirmedTickSeen: Boolean,
    seekPending: Boolean,
    toleranceMs: Long,
): Boolean {
    if (seekPending) return false
    return if (lengthMs > 0) {
        // Example: length 60000, tolerance 10000 gives slack min(10000, 6000) = 6000, so clean
        // from 54000.
        confirmedTimeMs >= lengthMs - minOf(toleranceMs, lengthMs / 10)
    } else {
        confirmedTickSeen && confirmedTimeMs > 0L
    }
}
