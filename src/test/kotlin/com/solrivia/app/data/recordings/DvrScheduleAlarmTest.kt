/*
 * Runs a scheduled recording through the app graph with Robolectric's shadow AlarmManager. The
 * test stores a verified account and schedules a programme 62 s ahead, then finds the alarm set
 * for its window start. It waits until that time, fires the alarm's PendingIntent by hand, and
 * waits until the scheduler marks the schedule RECORDING with the recorder's active id. Cancelling
 * must then stop the recording, drop the schedule and leave no future alarm.
 */
package com.solrivia.app.data.recordings

import android.app.AlarmManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.solrivia.app.App
import com.solrivia.app.data.xtream.XtLiveStream
import com.solrivia.app.getAppGraph
import com.solrivia.app.testing.StandIns
import com.solrivia.app.testing.awaitMain
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

/** A future recording arms an alarm; the alarm starts it from the panel; cancelling stops it. */
@RunWith(RobolectricTestRunner::class)
class DvrScheduleAlarmTest {

    @Test
    fun theAlarmStartsTheScheduledRecordingAndCancelStopsIt() {
        StandIns.ensure()
        val app = ApplicationProvider.getApplicationContext<App>()
        val graph = getAppGraph(app)
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // Registers disk statistics for the recorder's local directory, so that directory reports
        // free space during the test.
        ShadowStatFs.registerStats(graph.recorder.localDir(), 1_000_000, 1_000_000, 1_000_000)
        val now = System.currentTimeMillis()
        // The window opens a minute before the start: two seconds from now.
        val schedule = runBlocking {
            // The storage mode is set to LOCAL before the schedule is created.
            graph.recorder.prefs.setMode(StorageMode.LOCAL)
            val acc = graph.xtream.verify(StandIns.XTREAM_PANEL, "demo", "demo-pass").also { graph.accounts.upsertXtream(it) }
            DvrSchedule(acc.key, "Harbour TV", XtLiveStream(name = "Harbour News 24", streamId = 101), "Evening news",
                startMs = now + 62_000, stopMs = now + 3_662_000, postPadMs = 0)
                .also { graph.dvrScheduler.schedule(it) }
        }
        // Exactly one alarm matches the window start, and nothing is recording before it fires.
        val alarm = alarms.scheduledAlarms.single { it.triggerAtTime == schedule.windowStartMs }
        assertTrue(graph.recorder.active.value.isEmpty())

        // The alarm is sent by hand only once the wall clock has reached the window start,
        // matching when it would fire for real.
        while (System.currentTimeMillis() < schedule.windowStartMs) Thread.sleep(50)
        alarm.operation!!.send()
        // The status change is polled until the schedule reads RECORDING instead of being checked
        // straight after send().
        awaitMain("the recording") { runBlocking { graph.dvrScheduler.schedules.first() }.single().status == DvrScheduleStatus.RECORDING }
        assertEquals(graph.recorder.active.value.single().id, runBlocking { graph.dvrScheduler.schedules.first() }.single().recordingId)

        runBlocking { graph.dvrScheduler.cancel(schedule.id) }
        awaitMain("the stop") { graph.recorder.active.value.isEmpty() }
        assertEquals(emptyList<DvrSchedule>(), runBlocking { graph.dvrScheduler.schedules.first() })
        // No alarm at or after the test's start time remains scheduled.
        assertNull(alarms.scheduledAlarms.firstOrNull { it.triggerAtTime >= now })
    }
}
