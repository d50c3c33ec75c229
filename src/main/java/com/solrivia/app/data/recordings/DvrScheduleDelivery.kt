/*
 * Arms wake alarms that broadcast ACTION_ALARM to DvrScheduleReceiver, and posts notifications
 * when a scheduled recording hits a problem. schedule picks an exact or inexact alarm from
 * EpgReminderDelivery.exactAllowed, and falls back to inexact when a SecurityException is thrown.
 * The main, retry and backup alarms share one intent but use request codes 0, 1 and 2, so each is
 * replaced or cancelled on its own. notifyProblem posts at most one notification per schedule id.
 */
package com.solrivia.app.data.recordings

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.solrivia.app.MainActivity
import com.solrivia.app.R
import com.solrivia.app.data.reminders.EpgReminderDelivery

class DvrScheduleDelivery(private val context: Context) {

    private val alarms get() = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /**
     * Arms (or, for `null`, disarms) the alarm at the earliest scheduled instant. When exact
     * alarms are allowed on API 31+, a backup alarm is also armed a minute later.
     */
    fun schedule(atMs: Long?) {
        // Request code 0 yields the same PendingIntent on every call, so a new time replaces the
        // previous main alarm instead of adding another.
        val main = PendingIntent.getBroadcast(
            context, 0,
            Intent(context, DvrScheduleReceiver::class.java).setAction(ACTION_ALARM),
            FLAGS,
        )
        val backup = PendingIntent.getBroadcast(
            context, 2,
            Intent(context, DvrScheduleReceiver::class.java).setAction(ACTION_ALARM),
            FLAGS,
        )
        // Only main and backup are cancelled; the retryWake alarm (request code 1) stays armed.
        if (atMs == null) {
            alarms.cancel(main)
            alarms.cancel(backup)
            return
        }
        try {
            if (EpgReminderDelivery.exactAllowed(context)) {
                alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, main)
                // The backup is inexact and trails by a minute, e.g. atMs 1_000_000 arms it at
                // 1_060_000.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs + BACKUP_DELAY_MS, backup)
                } else {
                    // Cancelled so a backup armed by an earlier call on this path does not fire.
                    alarms.cancel(backup)
                }
            } else {
                alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, main)
                alarms.cancel(backup)
            }
        } catch (e: SecurityException) {
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, main)
            alarms.cancel(backup)
        }
    }

    /** Arms a one-off wake alarm a minute from now. */
    fun retryWake() {
        // Request code 1 keeps the retry separate from the main and backup alarms, while repeated
        // retries replace one another.
        val backup = PendingIntent.getBroadcast(
            context, 1,
            Intent(context, DvrScheduleReceiver::class.java).setAction(ACTION_ALARM),
            FLAGS,
        )
        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + BACKUP_DELAY_MS, backup)
    }

    /** Posts a notification that a scheduled recording couldn't start or finish.
     * Any failure while posting is swallowed. */
    fun notifyProblem(schedule: DvrSchedule, headline: String, detail: String) {
        // runCatching is inline, so the return below exits notifyProblem itself.
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) return
            // Re-creating an existing channel id only updates its name and description, so this is
            // repeated on every post.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notifications.createNotificationChannel(
                    NotificationChannel(CHANNEL, "Scheduled recordings", NotificationManager.IMPORTANCE_DEFAULT)
                        .apply { description = "Scheduled recordings that couldn't start or finish" },
                )
            }
            val open = PendingIntent.getActivity(
                context, 0, Intent(context, MainActivity::class.java),
                FLAGS,
            )
            // With headline "Couldn't start", a blank title and channel "Channel A", this gives
            // "Couldn't start: Channel A".
            val title = "$headline: ${schedule.title.ifBlank { schedule.channel.name }}"
            val notification = NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_rec)
                .setContentTitle(title)
                .setContentText(detail)
                .setStyle(NotificationCompat.BigTextStyle().bigText("${schedule.channel.name} · $detail"))
                .setCategory(NotificationCompat.CATEGORY_ERROR)
                .setContentIntent(open)
                .setAutoCancel(true)
                .build()
            // The tag plus fixed id gives one slot per schedule: a later problem replaces that
            // schedule's earlier notification.
            notifications.notify(schedule.id, NOTIFICATION_ID, notification)
        }
    }

    private val notifications get() =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    companion object {
        const val ACTION_ALARM = "com.solrivia.app.DVR_SCHEDULE_ALARM"
        private const val CHANNEL = "scheduled_recordings"
        private const val NOTIFICATION_ID = 4301
        /**
         * FLAG_IMMUTABLE sets the explicit mutability that apps targeting API 31+ must declare.
         */
        private const val FLAGS = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        private const val BACKUP_DELAY_MS = 60_000L
    }
}
