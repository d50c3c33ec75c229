/*
 * Flow of XtreamAccount lists built from upstream Preferences: each collect call collects upstream
 * anew, wrapping the caller's collector in XtreamListCollector so every snapshot is decoded before
 * delivery.
 */
package com.solrivia.app.data.accounts

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class XtreamListFlow(
    private val upstream: Flow<Preferences>,
    private val store: AccountsStore,
) : Flow<List<XtreamAccount>> {
    override suspend fun collect(collector: FlowCollector<List<XtreamAccount>>) {
        upstream.collect(XtreamListCollector(collector, store))
    }
}
