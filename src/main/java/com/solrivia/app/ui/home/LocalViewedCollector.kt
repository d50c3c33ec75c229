package com.solrivia.app.ui.home

import kotlinx.coroutines.flow.FlowCollector

internal class LocalViewedCollector(
    private val viewModel: HomeViewModel,
) : FlowCollector<HomeViewModel.LocalViewed> {
    /**
     * Stored first, so the rebuild below works from this value.
     */
    override suspend fun emit(value: HomeViewModel.LocalViewed) {
        viewModel.localViewed = value
        // Recompute the shelf from the new local state.
        viewModel.rebuildRecentlyViewed()
    }
}
