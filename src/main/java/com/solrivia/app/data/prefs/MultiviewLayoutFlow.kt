/*
 * Exposes the preferences stream as a nullable-String flow; each collect collects upstream with a
 * MultiviewLayoutCollector around the caller's collector, emitting one layout value per snapshot.
 */
package com.solrivia.app.data.prefs

import androidx.datastore.preferences.core.Preferences

internal class MultiviewLayoutFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<Preferences>,
    private val store: PrefsStore,
) : kotlinx.coroutines.flow.Flow<String?> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String?>) {
        upstream.collect(com.solrivia.app.data.prefs.MultiviewLayoutCollector(collector, store))
    }
}
