/*
 * Handles both the reminder alarm and the notification dismiss broadcast, handing the work to the
 * app's epgReminders in a coroutine on appScope. goAsync keeps the broadcast open until
 * runEpgReminderWake invokes finish. Any failure while setting up a retry is swallowed by
 * runCatching.
 */
package com.solrivia.app.data.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.solrivia.app.getAppGraph
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/** Alarm and notification action wake. */
class EpgReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        getAppGraph(context).epgReminders.receivedBroadcast()
        val pending = goAsync()
        // UNDISPATCHED runs the coroutine on the receiving thread up to its first suspension.
        getAppGraph(context).appScope.launch(start = CoroutineStart.UNDISPATCHED) {
            runEpgReminderWake(
                work = {
                    if (intent.action == EpgReminderDelivery.ACTION_DISMISS) {
                        val id = intent.getStringExtra(EpgReminderDelivery.EXTRA_ID)
                        val generation = intent.getStringExtra(EpgReminderDelivery.EXTRA_GENERATION)
                        if (id == null || generation == null) {
                            // A corrupt action still requires a scheduler reconciliation.
                            getAppGraph(context).epgReminders.refresh()
                        } else {
                            getAppGraph(context).epgReminders.dismiss(id, generation)
                        }
                    } else {
                        // Alarm wakes, including retried ones, carry no reminder identity, so they
                        // reconcile through refresh.
                        getAppGraph(context).epgReminders.refresh()
                    }
                },
                retry = { runCatching { EpgReminderDelivery(context).retryWake(intent) } },
                finish = pending::finish,
            )
        }
    }
}
