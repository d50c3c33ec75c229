/*
 * Declares the one engine-prefs DataStore, which the store's reads and edits share through this
 * delegate.
 */
package com.solrivia.app.data.engine

import android.content.Context
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * A corrupt file is replaced with empty preferences, so reads then see no blob and decode it as
 * empty data.
 */
internal val Context.engineDataStore by
        preferencesDataStore(
            name = "engine_prefs",
            corruptionHandler =
                ReplaceFileCorruptionHandler { emptyPreferences() },
        )
