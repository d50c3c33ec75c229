package com.solrivia.app.playback.engine

/**
 * Watchdog timings for one kind of playback.
 */
data class VlcProfile(
    /** Time allowed for the stream to open. */
    val openMs: Long,
    /** Time allowed without video. */
    val noVideoMs: Long,
    /** Time a playback may stall. */
    val stallMs: Long,
    /** Whether reaching the end counts as a failure. */
    val endIsFailure: Boolean,
    /** Upper bound for the no-video wait. */
    val maxNoVideoMs: Long = 60_000L,
) {
    /**
     * Widens the waits to at least [FONT_GRACE_MS] for loads that may wait on the font scan.
     */
    fun withFontGrace(): VlcProfile = copy(
        noVideoMs = maxOf(noVideoMs, FONT_GRACE_MS),
        stallMs = maxOf(stallMs, FONT_GRACE_MS),
        maxNoVideoMs = maxOf(maxNoVideoMs, FONT_GRACE_MS),
    )

    companion object {
        /** Matches the longest font warm-up. */
        const val FONT_GRACE_MS = VlcFonts.WARM_UP_MAX_MS

        val LIVE = VlcProfile(openMs = 20_000, noVideoMs = 8_000, stallMs = 15_000, endIsFailure = true)
        val VOD = VlcProfile(openMs = 30_000, noVideoMs = 15_000, stallMs = 45_000, endIsFailure = false)
    }
}
