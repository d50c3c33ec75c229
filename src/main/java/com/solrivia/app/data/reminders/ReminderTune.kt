/*
 * Groups one reminder's identifiers with a stop time in milliseconds as an immutable value.
 */
package com.solrivia.app.data.reminders

data class ReminderTune(
    val reminderId: String,
    val generation: String,
    val accountKey: String,
    val streamId: Int,
    val categoryId: String,
    val stopMs: Long,
)
