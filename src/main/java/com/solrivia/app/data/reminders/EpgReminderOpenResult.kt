package com.solrivia.app.data.reminders

/** Outcome of an attempt to open and tune a reminder. */
enum class EpgReminderOpenResult { TUNED, NOT_DUE, UNAVAILABLE }
