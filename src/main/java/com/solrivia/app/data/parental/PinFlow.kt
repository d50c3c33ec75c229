/*
 * Turns a Preferences flow into a nullable-PIN flow by collecting upstream through PinCollector,
 * which decodes keyPin per snapshot using the given store.
 */
package com.solrivia.app.data.parental

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PinFlow(
    private val upstream: Flow<Preferences>,
    private val store: ParentalControlsStore
) : Flow<ParentalPin?> {

    override suspend fun collect(collector: FlowCollector<ParentalPin?>) {
        upstream.collect(PinCollector(collector, store))
    }
}
