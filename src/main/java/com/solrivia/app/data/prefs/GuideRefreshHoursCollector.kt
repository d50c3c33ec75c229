/*
 * Turns each Preferences snapshot into an Int by handing the raw, possibly missing guide-refresh
 * entry straight to the store's guideRefreshChoice, which therefore takes a nullable value.
 */
package com.solrivia.app.data.prefs

import androidx.datastore.preferences.core.Preferences

internal class GuideRefreshHoursCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<Int>,
    private val store: PrefsStore,
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(store.guideRefreshChoice(value[store.keyGuideRefreshHours]))
    }
}
