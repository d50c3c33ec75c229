package com.solrivia.app.ui.live

import kotlinx.coroutines.flow.FlowCollector

/** Collects guide-ingested ticks, delegating each to [LivePlayerViewModel.onGuideIngested]. */
internal class GuideIngestCollector(
    private val model: LivePlayerViewModel,
) : FlowCollector<Set<Int>> {
    /**
     * The model's handler completes before the next ingested set is delivered.
     */
    override suspend fun emit(value: Set<Int>) = model.onGuideIngested(value)
}
