/*
 * Wraps the preferences stream as a nullable-String flow; each collect collects upstream through a
 * UiModeCollector around the caller's collector, so one UI mode is emitted per snapshot.
 */
package com.solrivia.app.data.prefs

import androidx.datastore.preferences.core.Preferences

internal class UiModeFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<Preferences>,
    private val store: PrefsStore,
) : kotlinx.coroutines.flow.Flow<String?> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String?>) {
        upstream.collect(com.solrivia.app.data.prefs.UiModeCollector(collector, store))
    }
}
