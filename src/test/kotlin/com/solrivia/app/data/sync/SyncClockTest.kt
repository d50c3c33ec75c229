/*
 * Drives SyncClock with hand-set device and elapsed clocks. now() is device time plus the initial
 * offset until onServerTime anchors it, and after that only elapsed time moves it. Out-of-range
 * server readings are ignored.
 */
package com.solrivia.app.data.sync

import org.junit.Assert.assertEquals
import org.junit.Test

class SyncClockTest {
    @Test
    fun serverTimeAnchorsNowAndBogusReadingsAreIgnored() {
        var device = 1_000_000L
        var elapsed = 50L
        val persisted = mutableListOf<Long>()
        val clock = SyncClock(initialOffsetMs = 500L, deviceClock = { device }, elapsedClock = { elapsed }, persist = { persisted += it })
        // Device 1,000,000 plus the initial offset of 500 gives 1,000,500.
        assertEquals(1_000_500L, clock.now())
        clock.onServerTime(2_000_000L)
        device += 3_600_000L // the device clock jumps; the anchor doesn't
        elapsed += 30L
        // The anchor of 2,000,000 plus the 30 ms elapsed since it gives 2,000,030, and the hour
        // jump on the device clock has no effect.
        assertEquals(2_000_030L, clock.now())
        clock.onServerTime(-1L)
        clock.onServerTime(MAX_SANE_SERVER_NOW_MS + 1)
        // persist received a single value: 1,000,000, the server time minus the device time at the
        // valid reading. The two bad readings were not persisted.
        assertEquals(listOf(1_000_000L), persisted)
        // An initial offset of Long.MAX_VALUE is discarded, so now() equals device time.
        assertEquals(0L, SyncClock(initialOffsetMs = Long.MAX_VALUE, deviceClock = { 7L }).now() - 7L)
    }
}
