/*
 * Forwards the revision number from each Preferences snapshot to the wrapped collector, emitting 0
 * when keyRevision is absent.
 */
package com.solrivia.app.data.accounts

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class RevisionCollector(
    private val c: FlowCollector<Int>,
    private val store: AccountsStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) = c.emit(value[store.keyRevision] ?: 0)
}
