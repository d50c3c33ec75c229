package com.solrivia.app.data.recent

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferencesFactory
import androidx.datastore.preferences.preferencesDataStore

/**
 * A corrupt file is replaced with empty preferences, so recent channels reset instead of reads
 * failing.
 */
val Context.recentChannelsDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "recent_channels",
    corruptionHandler = ReplaceFileCorruptionHandler(produceNewData = { PreferencesFactory.createEmpty() }),
)
