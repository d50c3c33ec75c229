/*
 * Forwards the raw multiview-layout string from each Preferences snapshot unchanged, emitting null
 * when the entry is absent, with no default or normalization applied.
 */
package com.solrivia.app.data.prefs

import androidx.datastore.preferences.core.Preferences

internal class MultiviewLayoutCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<String?>,
    private val store: PrefsStore,
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[store.keyMultiviewLayout])
    }
}
