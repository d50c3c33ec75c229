/*
 * Maps each Preferences snapshot to a nullable UI-mode string by passing the raw entry, possibly
 * null, through the store's normalizeUiMode before emitting.
 */
package com.solrivia.app.data.prefs

import androidx.datastore.preferences.core.Preferences

internal class UiModeCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<String?>,
    private val store: PrefsStore,
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(store.normalizeUiMode(value[store.keyUiMode]))
    }
}
