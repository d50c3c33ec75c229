@file:JvmName("CategoryNamesStoreKt")

package com.solrivia.app.data.categories

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.preferencesDataStore

// The DataStore that holds the category renames.
internal val Context.categoryNamesDataStore: DataStore<Preferences>
        by preferencesDataStore(
            name = "category_names",
            // A corrupt file is replaced with empty preferences, dropping only the stored renames.
            corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() },
        )
