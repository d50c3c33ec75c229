package com.solrivia.app.data.recordings

import android.content.Context
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.PreferencesFactory
import androidx.datastore.preferences.preferencesDataStore

/**
 * A separate file from "recording_resume"; the top-level delegate keeps one DataStore instance per
 * process.
 */
private val Context.recordingsDataStore by preferencesDataStore(
    name = "recordings",
    // A corrupt file is replaced with empty preferences.
    corruptionHandler = ReplaceFileCorruptionHandler { PreferencesFactory.createEmpty() },
)
