package com.solrivia.app.ui.home

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/** Merge-revision tick: drop the home cache and repaint from whatever
 *  the new revision yields. */
internal class RevisionCollector(
    private val viewModel: HomeViewModel,
    private val scope: CoroutineScope,
) : FlowCollector<Int> {
    /**
     * Recorded before any work, so a later tick with the same value is skipped.
     */
    override suspend fun emit(value: Int) {
        // A tick with the revision already shown needs no repaint.
        if (value == viewModel.activeRev) return
        viewModel.activeRev = value
        viewModel.loadJob?.cancel()
        // A failing cache clear is ignored; the repaint below still runs.
        runCatching { viewModel.graph.homeCache.clear() }
        viewModel.content = null
        viewModel.loading = true
        // The parked removal belonged to the snapshot dropped above.
        viewModel.pendingContinueRemovals = emptyList()
        // drop the stale snapshot before repainting
        viewModel.continueRemovals = emptyList()
        viewModel.refresh(value)
        // Cleared before the rebuild, so the shelf keeps nothing from the previous revision.
        viewModel.embyViewed = emptyList()
        viewModel.rebuildRecentlyViewed()
        viewModel.refreshRecentlyViewed(true)
    }
}
