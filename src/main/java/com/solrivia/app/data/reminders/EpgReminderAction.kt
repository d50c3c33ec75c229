package com.solrivia.app.data.reminders

import kotlinx.serialization.Serializable

/** Identity carried by reminder actions. */
@Serializable
data class EpgReminderAction(
    val id: String,
    val generation: String,
)
