package com.solrivia.app.data.resume

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/**
 * Top-level delegate keeps one DataStore per process; two instances on "resume" would conflict.
 */
private val Context.resumeDataStore: DataStore<Preferences> by preferencesDataStore(name = "resume")
