/*
 * Adapts the preferences stream to an Int flow: each collect re-collects upstream through a
 * GuideRefreshHoursCollector wrapping the caller's collector, so one value is emitted per
 * snapshot.
 */
package com.solrivia.app.data.prefs

import androidx.datastore.preferences.core.Preferences

internal class GuideRefreshHoursFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<Preferences>,
    private val store: PrefsStore,
) : kotlinx.coroutines.flow.Flow<Int> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Int>) {
        upstream.collect(com.solrivia.app.data.prefs.GuideRefreshHoursCollector(collector, store))
    }
}
