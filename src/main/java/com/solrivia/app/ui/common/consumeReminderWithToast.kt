package com.solrivia.app.ui.common

import android.content.Context
import android.widget.Toast
import com.solrivia.app.AppGraph
import com.solrivia.app.data.reminders.ReminderTune

/** Consume a stale reminder and tell the user it is no longer available. */
suspend fun consumeReminderWithToast(graph: AppGraph, target: ReminderTune, context: Context) {
    // Consumption completes first, so the toast appears only after the reminder is marked
    // consumed.
    graph.epgReminders.consumed(target)
    Toast.makeText(context, "This program reminder is no longer available.", Toast.LENGTH_LONG).show()
}
