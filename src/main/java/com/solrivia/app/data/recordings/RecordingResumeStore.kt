/*
 * Keeps per-recording playback cursors in their own Preferences DataStore, each stored as a long
 * under a key made of the prefix plus the caller's key. save writes or removes a cursor depending
 * on position and duration, remove deletes it outright, and positions exposes every stored cursor
 * as a live map with the prefix stripped. positionFor reads one value from a single snapshot of
 * that flow.
 */
package com.solrivia.app.data.recordings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

private val Context.recordingResumeDataStore by preferencesDataStore(name = "recording_resume")

/** Per-device playback cursors for recordings, keyed separately from settings. */
class RecordingResumeStore(private val dataStore: DataStore<Preferences>) {
    constructor(context: Context) : this(context.applicationContext.recordingResumeDataStore)

    val positions: Flow<Map<String, Long>> = dataStore.data.map { prefs ->
        prefs.asMap().mapNotNull { (key, value) ->
            val position = value as? Long ?: return@mapNotNull null
            if (key.name.startsWith(PREFIX) && position > MIN_POSITION_MS) {
                key.name.removePrefix(PREFIX) to position
            } else {
                null
            }
        }.toMap()
    }

    // Reads the current snapshot only; null when no cursor above the minimum is stored for the
    // key.
    suspend fun positionFor(key: String): Long? = positions.first()[key]

    /**
     * Persists a cursor. Cursors at or below the minimum position, or within
     * the last 5% of a known duration, are removed instead.
     */
    suspend fun save(key: String, positionMs: Long, durationMs: Long) {
        // A durationMs of zero or less counts as unknown, so it never marks the cursor as near the
        // end; with 100_000 ms the cut-off is 95_000, so a save at 96_000 removes the cursor.
        val nearEnd = durationMs > 0 && positionMs >= durationMs - durationMs / 20
        dataStore.edit { prefs ->
            val cursorKey = longPreferencesKey(PREFIX + key)
            if (positionMs > MIN_POSITION_MS && !nearEnd) prefs[cursorKey] = positionMs else prefs.remove(cursorKey)
        }
    }

    suspend fun remove(key: String) {
        dataStore.edit { it.remove(longPreferencesKey(PREFIX + key)) }
    }

    private companion object {
        const val PREFIX = "position_"
        const val MIN_POSITION_MS = 15_000L
    }
}
