package com.solrivia.app.data.reminders

import kotlinx.serialization.Serializable

/** Identity carried by reminder actions. */
@Serializable
internal data class EpgReminderAction(
    val id: String,
    val generation: String,
)
