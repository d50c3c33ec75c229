package com.solrivia.app.data.recordings

import kotlinx.coroutines.flow.FlowCollector

/** Falls back to an empty schedule list when the upstream flow fails. */
private suspend fun FlowCollector<List<DvrSchedule>>.emitEmptySchedules(
    e: Throwable,
) {
    // Every failure, whatever its type, reaches collectors as an empty list, indistinguishable
    // from having no schedules.
    emit(emptyList())
}
