package com.solrivia.app.data.reminders

/** Notification deep links address a stable reminder identity, not a scheduled time. */
fun epgWatchUri(reminder: EpgReminder): String =
    "tandem-reminder://watch/${reminder.id}/${reminder.generation}"

/**
 * A host separate from the watch URI keeps the open and dismiss intents distinct for the same
 * reminder.
 */
fun epgDismissUri(reminder: EpgReminder): String =
    "tandem-reminder://dismiss/${reminder.id}/${reminder.generation}"
