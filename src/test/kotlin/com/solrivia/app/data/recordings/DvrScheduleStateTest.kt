/*
 * Tests DvrScheduleState without Android. add and startFailed each return a new state that the
 * test keeps. A show starting one hour after a fixed now is used to check when the alarm and due
 * list fire, and how failed starts are retried and then dropped.
 */
package com.solrivia.app.data.recordings

import com.solrivia.app.data.xtream.XtLiveStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DvrScheduleStateTest {
    private val now = 1_000_000_000L
    private val show = DvrSchedule(
        accountKey = "acc", channel = XtLiveStream(name = "News", streamId = 4), title = "Evening",
        startMs = now + 3_600_000, stopMs = now + 7_200_000,
    )

    @Test
    fun scheduledWindowWakesOneMinuteEarlyAndIsDueThen() {
        val state = DvrScheduleState().add(show, nowMs = now, maxConcurrent = 2)
        // The alarm is set 60,000 ms before startMs. The show is not due at now but is due at that
        // window start.
        assertEquals(show.startMs - 60_000, state.nextAlarmMs(now))
        assertTrue(state.due(now).isEmpty())
        assertEquals(listOf(show.id), state.due(show.windowStartMs).map { it.id })
    }

    @Test
    fun failedStartsRetryThenGiveUpOnTheThird() {
        var state = DvrScheduleState().add(show, nowMs = now, maxConcurrent = 2)
        val at = show.windowStartMs
        // The first two failures return no gaveUp and keep the schedule. The third returns gaveUp
        // and removes the schedule from the state.
        repeat(2) {
            val pass = state.startFailed(show.id, "no stream", at)
            assertNull(pass.gaveUp)
            state = pass.state
        }
        val last = state.startFailed(show.id, "no stream", at)
        assertNotNull(last.gaveUp)
        assertNull(last.state.find(show.id))
    }
}
