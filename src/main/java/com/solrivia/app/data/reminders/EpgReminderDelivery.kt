/*
 * Connects reminder logic to Android's alarm and notification services. schedule keeps one
 * broadcast alarm to EpgReminderReceiver, which each call replaces or cancels. notify posts one
 * notification per reminder id, and its tap, Watch now, Dismiss and swipe actions carry the
 * reminder's id and generation. retryWake arms a separate alarm after a failed wake. All
 * PendingIntents share FLAGS, and the companion's permission checks can be used without an
 * instance.
 */
package com.solrivia.app.data.reminders

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.solrivia.app.MainActivity
import com.solrivia.app.R

/** Framework edge for reminder alarms and notifications. */
class EpgReminderDelivery(private val context: Context) {
    /**
     * These are getters, not stored values, so the system service is looked up again on each use.
     */
    private val alarms get() = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private val notifications get() = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Request code 0, this action and no data make every call's PendingIntent equal. A new alarm
     * therefore replaces the previous one, and a null atMs cancels it.
     */
    fun schedule(atMs: Long?) {
        val pending = PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, EpgReminderReceiver::class.java).setAction(ACTION_ALARM),
            FLAGS,
        )
        if (atMs == null) {
            alarms.cancel(pending)
            return
        }
        try {
            // The alarm is exact only when exactAllowed says so. The catch below also falls back
            // to an inexact alarm if the exact call throws SecurityException.
            if (exactAllowed(context)) alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pending)
            else alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pending)
        } catch (_: SecurityException) {
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pending)
        }
    }

    /**
     * The permission check and the posting block both go to postEpgNotification, whose result is
     * returned. The text reads On now once nowMs reaches startMs. The timeout is stopMs minus
     * nowMs, but at least 1 ms: with stopMs 60000 ms ahead it times out in 60000 ms, and past
     * stopMs it times out in 1 ms. The notify tag is the reminder id, so cancelNotification(id)
     * removes exactly this notification.
     */
    fun notify(reminder: EpgReminder, nowMs: Long): EpgNotificationResult =
        postEpgNotification(
            allowed = { notificationsAllowed(context) },
            post = {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The channel is created before the builder references CHANNEL. The open and
                    // dismiss intents below get reminder-specific data URIs. PendingIntent
                    // matching compares data but ignores extras, so each reminder's PendingIntents
                    // stay distinct, and FLAG_UPDATE_CURRENT does not overwrite another reminder's
                    // id and generation.
                    notifications.createNotificationChannel(
                        NotificationChannel(CHANNEL, "Program reminders", NotificationManager.IMPORTANCE_HIGH),
                    )
                }
                val open = PendingIntent.getActivity(
                    context,
                    0,
                    Intent(context, MainActivity::class.java)
                        .setData(Uri.parse(epgWatchUri(reminder)))
                        .putExtra(EXTRA_ID, reminder.id)
                        .putExtra(EXTRA_GENERATION, reminder.generation)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                    FLAGS,
                )
                val dismiss = PendingIntent.getBroadcast(
                    context,
                    0,
                    Intent(context, EpgReminderReceiver::class.java)
                        .setAction(ACTION_DISMISS)
                        .setData(Uri.parse(epgDismissUri(reminder)))
                        .putExtra(EXTRA_ID, reminder.id)
                        .putExtra(EXTRA_GENERATION, reminder.generation),
                    FLAGS,
                )
                val body = "${reminder.channelName} · ${if (nowMs >= reminder.startMs) "On now" else "Starts soon"}"
                notifications.notify(
                    reminder.id,
                    NOTIFICATION_ID,
                    NotificationCompat.Builder(context, CHANNEL)
                        .setSmallIcon(R.drawable.ic_rail_notifications)
                        .setContentTitle(reminder.title).setContentText(body)
                        .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setCategory(NotificationCompat.CATEGORY_REMINDER)
                        .setContentIntent(open).setDeleteIntent(dismiss)
                        .addAction(0, "Watch now", open).addAction(0, "Dismiss", dismiss)
                        .setAutoCancel(true).setOnlyAlertOnce(true)
                        .setTimeoutAfter((reminder.stopMs - nowMs).coerceAtLeast(1)).build(),
                )
            },
        )

    /**
     * Uses the same tag and fixed ID as notify.
     */
    fun cancelNotification(id: String) {
        notifications.cancel(id, NOTIFICATION_ID)
    }

    /**
     * Arms another wake after failed work. The attempt count travels in EXTRA_RETRY and starts at
     * 0; the new intent carries attempt + 1, so attempt 0 schedules an intent with 1. When
     * nextEpgWakeRetry returns null, no alarm is set. Request code 1 keeps this alarm apart from
     * the request-code-0 alarm set by schedule.
     */
    fun retryWake(intent: Intent) {
        val attempt = intent.getIntExtra(EXTRA_RETRY, 0)
        val retry = nextEpgWakeRetry(attempt, System.currentTimeMillis()) ?: return
        val pending = PendingIntent.getBroadcast(
            context,
            1,
            Intent(context, EpgReminderReceiver::class.java)
                .setAction(if (intent.action == ACTION_DISMISS) ACTION_DISMISS else ACTION_ALARM)
                .putExtra(EXTRA_RETRY, attempt + 1)
                .also {
                    // Only dismiss retries copy data, id and generation, so a retried dismiss
                    // still names its reminder. Alarm retries carry just the counter.
                    if (intent.action == ACTION_DISMISS) {
                        it.setData(intent.data)
                            .putExtra(EXTRA_ID, intent.getStringExtra(EXTRA_ID))
                            .putExtra(EXTRA_GENERATION, intent.getStringExtra(EXTRA_GENERATION))
                    }
                },
            FLAGS,
        )
        // Retries are always inexact, whatever exactAllowed reports.
        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, retry, pending)
    }

    companion object {
        const val ACTION_ALARM = "com.solrivia.app.EPG_REMINDER_ALARM"
        const val ACTION_DISMISS = "com.solrivia.app.EPG_REMINDER_DISMISS"
        const val EXTRA_ID = "epg_reminder_id"
        const val EXTRA_GENERATION = "epg_reminder_generation"
        private const val EXTRA_RETRY = "epg_reminder_retry"
        private const val CHANNEL = "program_reminders"
        private const val NOTIFICATION_ID = 4201
        /**
         * FLAG_UPDATE_CURRENT refreshes the extras of a matching existing PendingIntent.
         * FLAG_IMMUTABLE stops the receiving side from altering the intent.
         */
        private const val FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

        /**
         * Below Android 12 (S), exact alarms need no separate grant, so only newer versions ask
         * AlarmManager.
         */
        fun exactAllowed(context: Context): Boolean =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).canScheduleExactAlarms()

        /**
         * Three conditions must all hold: the runtime grant on Android 13 and later, a channel not
         * set to IMPORTANCE_NONE, and notifications enabled for the app. A channel not yet created
         * gives null importance, which counts as allowed.
         */
        fun notificationsAllowed(context: Context): Boolean {
            val runtime = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
            val channel = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                    .getNotificationChannel(CHANNEL)
                    ?.importance != NotificationManager.IMPORTANCE_NONE
            return runtime && channel && NotificationManagerCompat.from(context).areNotificationsEnabled()
        }
    }
}
