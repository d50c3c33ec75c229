/*
 * Decodes each Preferences snapshot into a list of XtreamAccount with store.decodeXtreamList and
 * emits that list to the wrapped collector.
 */
package com.solrivia.app.data.accounts

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class XtreamListCollector(
    private val c: FlowCollector<List<XtreamAccount>>,
    private val store: AccountsStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) = c.emit(store.decodeXtreamList(value))
}
