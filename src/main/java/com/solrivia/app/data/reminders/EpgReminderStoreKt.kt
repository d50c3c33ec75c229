@file:JvmName("EpgReminderStoreKt")

package com.solrivia.app.data.reminders

import android.content.Context
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.preferencesDataStore

// A corrupted file is replaced with empty preferences.
internal val Context.epgReminderDataStore by preferencesDataStore(
    name = "epg_reminders",
    corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() },
)
