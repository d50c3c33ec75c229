package com.solrivia.app.ui.live

import kotlinx.coroutines.flow.FlowCollector

/** Collects external guide-update ticks, delegating each to [LivePlayerViewModel.onExternalGuideUpdated]. */
internal class ExternalGuideUpdatesCollector(
    private val model: LivePlayerViewModel,
) : FlowCollector<Set<Int>> {
    /**
     * The next set is delivered only after the model's handler returns.
     */
    override suspend fun emit(value: Set<Int>) = model.onExternalGuideUpdated(value)
}
