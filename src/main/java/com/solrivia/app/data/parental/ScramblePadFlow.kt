/*
 * Turns a Preferences flow into the scramble-pad Boolean flow by collecting upstream through
 * ScramblePadCollector with the given store's key.
 */
package com.solrivia.app.data.parental

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ScramblePadFlow(
    private val upstream: Flow<Preferences>,
    private val store: ParentalControlsStore
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ScramblePadCollector(collector, store))
    }
}
