@file:JvmName("DvrScheduleStoreKt")

package com.solrivia.app.data.recordings

import android.content.Context
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.preferencesDataStore

// A corrupted file is replaced with empty preferences.
internal val Context.dvrScheduleDataStore by preferencesDataStore(
    name = "dvr_schedules",
    corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() },
)
