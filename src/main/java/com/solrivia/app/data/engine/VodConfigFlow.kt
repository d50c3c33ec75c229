/*
 * Exposes the engine DataStore's preference stream as a flow of one VOD scope's VodEngineConfig,
 * mapping each snapshot.
 */
package com.solrivia.app.data.engine

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class VodConfigFlow(
    private val source: Flow<Preferences>,
    private val store: EngineOverrideStore,
    private val scope: String,
) : Flow<VodEngineConfig> {
    /**
     * Each collect starts a fresh collection of the source with a collector bound to this scope.
     */
    override suspend fun collect(collector: FlowCollector<VodEngineConfig>) = source.collect(VodConfigFlowCollector(collector, store, scope))
}
