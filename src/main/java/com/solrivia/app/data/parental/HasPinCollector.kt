/*
 * Adapts a downstream Boolean collector to receive PIN values, emitting only whether one is
 * present.
 */
package com.solrivia.app.data.parental

import kotlinx.coroutines.flow.FlowCollector

class HasPinCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<ParentalPin?> {

    override suspend fun emit(value: ParentalPin?) {
        collector.emit(value != null)
    }
}
