/*
 * Maps each preferences snapshot to the ChannelRef set decoded from keyLocked; a missing or
 * unreadable value gives an empty set.
 */
package com.solrivia.app.data.parental

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun ParentalControlsStore.lockedChannels(source: Flow<Preferences>): Flow<Set<ChannelRef>> =
    source.map { prefs ->
        decodeSet(json, prefs[keyLocked], ChannelRef.serializer())
    }
