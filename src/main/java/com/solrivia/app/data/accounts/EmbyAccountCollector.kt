/*
 * Adapts a Preferences collector: each preferences snapshot is decoded by store.decodeEmby, and
 * the resulting account, or null, is passed on downstream.
 */
package com.solrivia.app.data.accounts

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class EmbyAccountCollector(
    private val c: FlowCollector<EmbyAccount?>,
    private val store: AccountsStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) = c.emit(store.decodeEmby(value))
}
