/*
 * Keeps one DvrScheduleState in a preferences DataStore as a single encoded string, decoding it on
 * every read. Readers collect states or call current for the first emission. Writes go through
 * update, which runs the caller's transformation inside a DataStore edit, so the read and the
 * write happen in one transaction.
 */
package com.solrivia.app.data.recordings

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Persists the DVR schedule state as an encoded string in a local preferences DataStore.
 */
class DvrScheduleStore(private val context: Context) {

    private val key = stringPreferencesKey("saved")

    /**
     * Before anything is saved, decode receives null.
     */
    val states: Flow<DvrScheduleState> = context.dvrScheduleDataStore.data
        .map { DvrScheduleState.decode(it[key]) }

    suspend fun current(): DvrScheduleState = states.first()

    suspend fun update(change: (DvrScheduleState) -> DvrScheduleState): DvrScheduleState {
        val preferences = context.dvrScheduleDataStore.edit { preferences ->
            val current = DvrScheduleState.decode(preferences[key])
            preferences[key] = change(current).encode()
        }
        // Returns the state decoded from what edit stored, not the object that change returned.
        return DvrScheduleState.decode(preferences[key])
    }
}
