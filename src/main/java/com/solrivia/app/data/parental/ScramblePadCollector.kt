/*
 * Reads the store's keyScramblePad from each Preferences snapshot and emits the boolean
 * downstream, substituting a default when the key holds no value.
 */
package com.solrivia.app.data.parental

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ScramblePadCollector(
    private val collector: FlowCollector<Boolean>,
    private val store: ParentalControlsStore
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        val scrambleValue = value[store.keyScramblePad]
        // Scrambled pad is on unless explicitly turned off.
        val result = scrambleValue ?: true
        collector.emit(result)
    }
}
