package com.solrivia.app.data.speedtest

/**
 * One request's measurement. [mbps] is average throughput over the whole request; [streamBps]
 * is the stream's own rate, where known.
 */
data class SpeedResult(
    val kind: SpeedKind,
    val bytes: Long,
    val transferMs: Long,
    val firstByteMs: Long?,
    val longestPauseMs: Long,
    val streamBps: Long? = null,
    val resolution: String? = null,
) {
    /**
     * Bytes × 8 / ms / 1000 gives megabits per second: 5,000,000 bytes in 4000 ms is 10 Mbps. A
     * zero or negative time gives 0.0.
     */
    val mbps: Double
        get() = if (transferMs <= 0) 0.0 else bytes * 8.0 / transferMs / 1000.0

    /**
     * Null for a missing, zero or negative rate, so headroom is null too.
     */
    val streamMbps: Double?
        get() = streamBps?.takeIf { it > 0 }?.let { it / 1_000_000.0 }

    /** Download speed divided by stream speed. Above 1, the stream downloads faster than it plays. */
    val headroom: Double?
        get() = streamMbps?.let { mbps / it }
}
