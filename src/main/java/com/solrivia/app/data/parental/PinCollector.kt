/*
 * Decodes the string stored under the store's keyPin in each Preferences snapshot with
 * ParentalPin.decode and forwards the result, possibly null, downstream.
 */
package com.solrivia.app.data.parental

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PinCollector(
    private val collector: FlowCollector<ParentalPin?>,
    private val store: ParentalControlsStore
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        val pinValue = ParentalPin.decode(value[store.keyPin])
        collector.emit(pinValue)
    }
}
