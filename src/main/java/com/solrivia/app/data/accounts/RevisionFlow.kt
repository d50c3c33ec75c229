/*
 * Exposes upstream Preferences as a Flow of revision numbers by routing each emission through
 * RevisionCollector; each collect call starts its own upstream collection.
 */
package com.solrivia.app.data.accounts

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RevisionFlow(
    private val upstream: Flow<Preferences>,
    private val store: AccountsStore,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(RevisionCollector(collector, store))
    }
}
