/*
 * Keeps one encoded EpgReminderState under a single preferences key, exposes it as a flow, and
 * applies read-modify-write changes inside one atomic DataStore edit.
 */
package com.solrivia.app.data.reminders

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class EpgReminderStore(private val context: Context) {
    private val key = stringPreferencesKey("saved")

    val states: Flow<EpgReminderState> = context.epgReminderDataStore.data
        .map { preferences -> EpgReminderState.decode(preferences[key]) }

    suspend fun current(): EpgReminderState = states.first()

    suspend fun update(
        change: (EpgReminderState) -> EpgReminderState,
    ): EpgReminderState {
        // The change runs inside edit, so its read and write form one transaction, and the
        // returned state is decoded from the committed preferences.
        val updated = context.epgReminderDataStore.edit { preferences ->
            val next = change(EpgReminderState.decode(preferences[key]))
            preferences[key] = next.encode()
        }
        return EpgReminderState.decode(updated[key])
    }
}
