package com.solrivia.app.data.recordings

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.solrivia.app.appGraph
import com.solrivia.app.data.reminders.runEpgReminderWake
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

/** Fires at the earliest scheduled recording's wake time: refreshes the DVR scheduler and
 * waits for the jobs it returns before finishing the broadcast. */
class DvrScheduleReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // The broadcast stays pending until done calls result.finish().
        val result = goAsync()
        val graph = context.appGraph
        // With UNDISPATCHED, the wake work starts at once on the receiving thread and runs until
        // it first suspends.
        graph.appScope.launch(start = CoroutineStart.UNDISPATCHED) {
            runEpgReminderWake(
                work = { graph.dvrScheduler.refresh().joinAll() },
                retry = { runCatching { DvrScheduleDelivery(context).retryWake() } },
                finish = { result.finish() },
            )
        }
    }
}
