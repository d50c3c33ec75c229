package com.solrivia.app.vpn

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.preferencesDataStore

// Dedicated "vpn" preferences store; a corrupt file is replaced with empty preferences.
private val Context.vpnDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "vpn",
    corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() },
)
