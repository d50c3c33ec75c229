/*
 * Turns each preferences snapshot into one account's EngineConfig and forwards it downstream.
 */
package com.solrivia.app.data.engine

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ConfigFlowCollector(
    private val collector: FlowCollector<EngineConfig>,
    private val store: EngineOverrideStore,
    private val accountKey: String,
) : FlowCollector<Preferences> {
    /**
     * A missing or unreadable blob decodes to empty data, so configFor still runs instead of the
     * collection failing.
     */
    override suspend fun emit(value: Preferences) = collector.emit(store.decode(value[store.key]).configFor(accountKey))
}
