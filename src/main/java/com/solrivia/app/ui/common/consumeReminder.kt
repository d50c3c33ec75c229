package com.solrivia.app.ui.common

import com.solrivia.app.AppGraph
import com.solrivia.app.data.reminders.ReminderTune

/** Consume a reminder without surfacing UI. */
suspend fun consumeReminder(graph: AppGraph, target: ReminderTune) {
    // Callers needing user feedback should use consumeReminderWithToast instead.
    graph.epgReminders.consumed(target)
}
