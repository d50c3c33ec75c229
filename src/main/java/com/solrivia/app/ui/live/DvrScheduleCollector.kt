package com.solrivia.app.ui.live

import com.solrivia.app.data.recordings.DvrSchedule
import kotlinx.coroutines.flow.FlowCollector

/** Collector for [LivePlayerViewModel]'s DVR schedules flow — it keeps only those schedules belonging to the active account. */
internal class DvrScheduleCollector(
    private val viewModel: LivePlayerViewModel,
) : FlowCollector<List<DvrSchedule>> {
    override suspend fun emit(value: List<DvrSchedule>) {
        // Compared with the account key at each emission, so schedules of other accounts never
        // reach the view model.
        viewModel.dvrSchedules = value.filter { it.accountKey == viewModel.accountKey }
    }
}
