/*
 * Flow that turns each upstream Preferences emission into an EmbyAccount? by wrapping the caller's
 * collector in EmbyAccountCollector; each collect call starts its own upstream collection.
 */
package com.solrivia.app.data.accounts

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class EmbyAccountFlow(
    private val upstream: Flow<Preferences>,
    private val store: AccountsStore,
) : Flow<EmbyAccount?> {
    override suspend fun collect(collector: FlowCollector<EmbyAccount?>) {
        upstream.collect(EmbyAccountCollector(collector, store))
    }
}
