/*
 * Adapts a collector of schedule lists so it accepts schedule states, passing each state's
 * schedule list downstream.
 */
package com.solrivia.app.data.recordings

import kotlinx.coroutines.flow.FlowCollector

internal class MappedCollector(
    private val collector: FlowCollector<List<DvrSchedule>>,
) : FlowCollector<DvrScheduleState> {
    override suspend fun emit(value: DvrScheduleState) {
        collector.emit(value.schedules)
    }
}
