package com.solrivia.app.ui.live

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for [LivePlayerViewModel]'s parental-sets subscription ([ParentalSets] from
 * [ParentalSetsCombiner.combine]) — reassigns the locked/hidden channel and category sets,
 * re-filters [LivePlayerViewModel.categories] when the hidden category set changed, stops
 * playback if the playing channel just got blocked, and rebuilds when a hidden set changed.
 */
internal class ParentalSetsCollector(
    private val viewModel: LivePlayerViewModel,
) : FlowCollector<ParentalSets> {
    override suspend fun emit(value: ParentalSets) {
        val locked = value.locked
        val hidden = value.hidden
        val categories = value.lockedCategories
        val hiddenCategories = value.hiddenCategories
        // Both flags compare with the previous sets, so they must be computed before the
        // assignments below overwrite them.
        val channelSetsChanged = viewModel.hiddenRefs != hidden || viewModel.hiddenCategoryRefs != hiddenCategories
        val categorySetsChanged = viewModel.hiddenCategoryRefs != hiddenCategories
        viewModel.lockedRefs = locked
        viewModel.hiddenRefs = hidden
        viewModel.lockedCategoryRefs = categories
        viewModel.hiddenCategoryRefs = hiddenCategories
        if (categorySetsChanged) viewModel.categories = viewModel.shownCategories()
        // Runs on every emission: a locked-set change alone never triggers the rebuild, but may
        // still block the playing channel.
        viewModel.stopPlayingIfBlocked()
        if (channelSetsChanged) viewModel.rebuildForParentalChange()
    }
}
