/*
 * Maps each preferences snapshot to one scope's VodEngineConfig and passes it on.
 */
package com.solrivia.app.data.engine

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class VodConfigFlowCollector(
    private val collector: FlowCollector<VodEngineConfig>,
    private val store: EngineOverrideStore,
    private val scope: String,
) : FlowCollector<Preferences> {
    /**
     * A missing or corrupt blob decodes to empty data, so vodConfigFor still runs and the flow
     * keeps emitting.
     */
    override suspend fun emit(value: Preferences) = collector.emit(store.decode(value[store.key]).vodConfigFor(scope))
}
