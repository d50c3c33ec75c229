package com.solrivia.app.ui.home

import kotlinx.coroutines.flow.FlowCollector

internal class LoadingCollector(
    private val viewModel: HomeViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        val set = viewModel.graph.homeLoads
        // Adds or removes this view model from the shared set of active
        // loads, retrying until the compare-and-set succeeds.
        do {
            // Each retry rebuilds from the latest value, so concurrent updates from other view
            // models are not lost.
            val current = set.value
        } while (!set.compareAndSet(current, if (value) current + viewModel else current - viewModel))
    }
}
