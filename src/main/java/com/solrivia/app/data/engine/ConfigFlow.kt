/*
 * Exposes the engine DataStore's preference stream as a flow of one account's EngineConfig,
 * mapping every snapshot as it arrives.
 */
package com.solrivia.app.data.engine

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ConfigFlow(
    private val source: Flow<Preferences>,
    private val store: EngineOverrideStore,
    private val accountKey: String,
) : Flow<EngineConfig> {
    /**
     * Each collect starts a fresh collection of the source, wrapped for this account.
     */
    override suspend fun collect(collector: FlowCollector<EngineConfig>) = source.collect(ConfigFlowCollector(collector, store, accountKey))
}
