/*
 * Holds a single Context-scoped preferences store for reminder days; a corrupt file is replaced by
 * empty preferences, so every account then reads as not shown.
 */
package com.solrivia.app.data.reminders

import android.content.Context
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.subscriptionReminderDataStore by preferencesDataStore(
    name = "subscription_reminders",
    corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() },
)
