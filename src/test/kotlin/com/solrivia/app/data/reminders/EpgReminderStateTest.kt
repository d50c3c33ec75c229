/*
 * Exercises EpgReminderState as plain data at a fixed now of 1,000,000,000 ms. The reminder starts
 * 10 minutes later and runs for an hour. add computes the next alarm and refuses invalid
 * reminders, and prune drops reminders by account key.
 */
package com.solrivia.app.data.reminders

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class EpgReminderStateTest {
    private val now = 1_000_000_000L
    private val reminder = EpgReminder(
        accountKey = "acc", streamId = 7, channelName = "News", title = "Evening",
        startMs = now + 600_000, stopMs = now + 4_200_000, categoryId = "3",
    )

    @Test
    fun addedReminderAlarmsTwoMinutesEarlyAndIsDueThen() {
        val state = EpgReminderState().add(reminder, now)
        val stored = state.reminders.single()
        assertTrue(stored.generation.isNotBlank())
        // The start is now + 600,000 ms, and two minutes (120,000 ms) earlier gives now + 480,000
        // ms, the moment canNotify must accept.
        assertEquals(now + 480_000, state.nextAlarmMs(now))
        assertTrue(stored.canNotify(now + 480_000))
    }

    @Test
    fun startedOrUncategorisedProgramsAreRefusedAndRemovedAccountsPruned() {
        // add throws IllegalArgumentException for a refused reminder, and the lambda turns that
        // into true.
        val refuse = { r: EpgReminder ->
            try { EpgReminderState().add(r, now); false } catch (_: IllegalArgumentException) { true }
        }
        assertTrue(refuse(reminder.copy(startMs = now - 1)))
        assertTrue(refuse(reminder.copy(categoryId = "")))
        val state = EpgReminderState().add(reminder, now)
        // With only "other" among the known account keys the reminder for "acc" is dropped, while
        // with "acc" listed it stays.
        assertTrue(state.prune(now, setOf("other")).reminders.isEmpty())
        assertEquals(1, state.prune(now, setOf("acc")).reminders.size)
    }
}
