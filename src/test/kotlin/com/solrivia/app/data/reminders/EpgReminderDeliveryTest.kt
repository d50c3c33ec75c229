/*
 * Follows a programme reminder through the app graph. It verifies and stores an Xtream account,
 * adds a reminder, and expects Robolectric's AlarmManager shadow to hold an alarm two minutes
 * before the start. It then waits for that time, sends the alarm's PendingIntent and waits on the
 * main looper for the notification, checking its title and text. Finally it sends the
 * notification's delete intent and reads the reminder state to confirm that the reminder is no
 * longer pending.
 */
package com.solrivia.app.data.reminders

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.solrivia.app.App
import com.solrivia.app.getAppGraph
import com.solrivia.app.testing.StandIns
import com.solrivia.app.testing.awaitMain
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A programme reminder's alarm posts its notification; the notification's Dismiss settles it. */
@RunWith(RobolectricTestRunner::class)
class EpgReminderDeliveryTest {

    @Test
    fun theAlarmPostsTheReminderAndDismissSettlesIt() {
        StandIns.ensure()
        val app = ApplicationProvider.getApplicationContext<App>()
        // Without this grant, notifications are not posted on Android versions that require
        // POST_NOTIFICATIONS, and the test would find nothing.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val graph = getAppGraph(app)
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // now is captured before the reminder is added, so the expected alarm time can be matched
        // exactly.
        val now = System.currentTimeMillis()
        // Due two minutes before the start: two seconds from now.
        val reminder = runBlocking {
            val acc = graph.xtream.verify(StandIns.XTREAM_PANEL, "demo", "demo-pass").also { graph.accounts.upsertXtream(it) }
            // Start is now + 122,000 ms, and two minutes earlier is now + 2,000 ms, the alarm
            // looked for next. Stop is 1,800,000 ms, or 30 minutes, after the start.
            EpgReminder(acc.key, 101, "Harbour News 24", "Evening news", startMs = now + 122_000, stopMs = now + 1_922_000, categoryId = "1")
                .also { graph.epgReminders.add(it) }
        }
        // single throws unless exactly one scheduled alarm has that trigger time.
        val alarm = alarms.scheduledAlarms.single { it.triggerAtTime == now + 2_000 }
        assertTrue(notifications.allNotifications.isEmpty())

        // Waits in 50 ms steps until the trigger time, so delivery runs no earlier than a real
        // alarm would.
        while (System.currentTimeMillis() < now + 2_000) Thread.sleep(50)
        // The shadow does not fire alarms by itself, so the PendingIntent is sent by hand.
        alarm.operation!!.send()
        // Delivery finishes asynchronously, so the notification is awaited rather than checked at
        // once.
        awaitMain("the notification") { notifications.allNotifications.isNotEmpty() }
        val posted = notifications.allNotifications.single()
        assertEquals("Evening news", shadowOf(posted).contentTitle)
        // The text joins the channel name and "Starts soon" with a middle dot.
        assertEquals("Harbour News 24 · Starts soon", shadowOf(posted).contentText)

        // deleteIntent is what the system sends when the user dismisses the notification.
        posted.deleteIntent.send()
        awaitMain("the dismissal") { notifications.allNotifications.isEmpty() }
        val state = runBlocking { graph.epgReminders.states.first() }
        // The check passes if the reminder is gone or marked notified; only a copy still pending
        // fails it.
        assertTrue(state.reminders.none { it.id == reminder.id && !it.notified })
    }
}
