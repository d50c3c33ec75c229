/*
 * Turns each Preferences snapshot into a font scale, defaulting a missing entry to 1f and then
 * passing it through the store's sanitizeFontScale before emitting.
 */
package com.solrivia.app.data.prefs

import androidx.datastore.preferences.core.Preferences

internal class FontScaleCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<Float>,
    private val store: PrefsStore,
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(store.sanitizeFontScale(value[store.keyFontScale] ?: 1f))
    }
}
