package com.solrivia.app.data.epg

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferencesFactory

/**
 * Persistencia de las fuentes de EPG adicionales en un DataStore Preferences.
 * Si el archivo está corrupto se sustituye por preferencias vacías.
 */
private val Context.extraEpgDataStore: DataStore<Preferences>
    by preferencesDataStore(
        name = "extra_epg",
        corruptionHandler = ReplaceFileCorruptionHandler { PreferencesFactory.createEmpty() },
    )
