/*
 * Turns an upstream nullable-PIN flow into a Boolean flow by collecting it through
 * HasPinCollector, which emits presence.
 */
package com.solrivia.app.data.parental

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HasPinFlow(
    private val upstream: Flow<ParentalPin?>
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(HasPinCollector(collector))
    }
}
