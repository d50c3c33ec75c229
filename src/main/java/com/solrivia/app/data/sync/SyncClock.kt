package com.solrivia.app.data.sync

import android.os.SystemClock
import java.util.concurrent.atomic.AtomicReference

/** Sanity ceiling for a reported server clock (year ~33658); past this is bogus. */
internal const val MAX_SANE_SERVER_NOW_MS = 1_000_000_000_000_000L

/**
 * An offset-corrected "server now": uses the last server-reported time (plus
 * elapsed real time since it was captured) instead of the possibly-wrong
 * device clock.
 *
 * Stability: once a server time is received, [now] holds that ANCHOR fixed
 * (`serverMs + (elapsedClock() - elapsedMs)`) between syncs, so a device clock
 * step doesn't move it. The offset itself is handed to [persist] so that, given
 * back as `initialOffsetMs`, the first reads after a cold start, before the
 * first server time, are already corrected. Clocks are injected.
 */
class SyncClock(
    initialOffsetMs: Long = 0L,
    private val deviceClock: () -> Long = { System.currentTimeMillis() },
    private val elapsedClock: () -> Long = { SystemClock.elapsedRealtime() },
    private val persist: ((Long) -> Unit)? = null,
) {
    private data class Anchor(val serverMs: Long, val elapsedMs: Long)

    private val anchor = AtomicReference<Anchor?>(null)

    @Volatile
    private var offsetMs: Long = saneOffset(initialOffsetMs)

    /** The offset-corrected server time right now (no network). */
    fun now(): Long {
        val a = anchor.get()
        /**
         * Elapsed time since the anchor, not the device clock, advances this: an anchor of
         * (serverMs=1000, elapsedMs=50) read at elapsed 80 gives 1030.
         */
        return if (a != null) a.serverMs + (elapsedClock() - a.elapsedMs)
        else deviceClock() + offsetMs
    }

    /** server − device, ms; `now()` holds between syncs. */
    fun offsetMs(): Long = offsetMs

    /**
     * Record the server-reported `serverNow`, re-anchoring [now]. Ignored if
     * malformed — not a plausible non-negative server timestamp, or an implausibly
     * large offset (>100y) — so a garbage reading can't shift the anchor. A
     * good reading updates the offset and is persisted (when a persister is wired).
     */
    fun onServerTime(serverNowMs: Long) {
        if (serverNowMs !in 0..MAX_SANE_SERVER_NOW_MS) return
        val off = serverNowMs - deviceClock()
        // Beyond ±100 years the reading is dropped and the previous anchor and offset stay.
        if (off !in -MAX_SANE_OFFSET_MS..MAX_SANE_OFFSET_MS) return
        // The anchor is only ever replaced, never cleared, so now() never falls back to device
        // time.
        anchor.set(Anchor(serverMs = serverNowMs, elapsedMs = elapsedClock()))
        offsetMs = off
        persist?.invoke(off)
    }

    companion object {
        /** Largest accepted server − device offset: 100 years. */
        const val MAX_SANE_OFFSET_MS: Long = 100L * 365 * 24 * 3600 * 1000

        /**
         * A stored offset outside ±100 years becomes zero, meaning uncorrected device time until a
         * server reading.
         */
        private fun saneOffset(o: Long): Long = if (o in -MAX_SANE_OFFSET_MS..MAX_SANE_OFFSET_MS) o else 0L
    }
}
