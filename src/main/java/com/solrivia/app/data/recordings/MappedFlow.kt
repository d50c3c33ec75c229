/*
 * Presents a flow of schedule states as a flow of their schedule lists.
 */
package com.solrivia.app.data.recordings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class MappedFlow(
    private val source: Flow<DvrScheduleState>,
) : Flow<List<DvrSchedule>> {
    override suspend fun collect(
        collector: FlowCollector<List<DvrSchedule>>,
    ) {
        // Each collect call collects the source afresh and suspends until it completes or fails.
        source.collect(MappedCollector(collector))
    }
}
