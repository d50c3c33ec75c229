/*
 * Each collect call collects upstream anew, wrapping the caller's collector in a
 * FontScaleCollector so every preferences snapshot is emitted downstream as one font scale.
 */
package com.solrivia.app.data.prefs

import androidx.datastore.preferences.core.Preferences

internal class FontScaleFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<Preferences>,
    private val store: PrefsStore,
) : kotlinx.coroutines.flow.Flow<Float> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Float>) {
        upstream.collect(com.solrivia.app.data.prefs.FontScaleCollector(collector, store))
    }
}
