/*
 * Mirrors the recents flow into the view model, converting each list to streams and, while the
 * recent category is selected, showing it with an empty-list message.
 */
package com.solrivia.app.ui.live

import androidx.lifecycle.viewModelScope
import com.solrivia.app.data.recent.RecentChannel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/** Collector for [LivePlayerViewModel]'s recents flow. */
internal class RecentChannelsCollector(
    private val viewModel: LivePlayerViewModel,
) : FlowCollector<List<RecentChannel>> {
    override suspend fun emit(value: List<RecentChannel>) {
        viewModel.recentChannels = viewModel.toRecentStreams(value)
        // Launched as a separate coroutine, so emit does not wait for the archive refresh.
        viewModel.viewModelScope.launch { viewModel.refreshCatalogArchive() }
        if (viewModel.selectedCategoryId == "__recent__") {
            viewModel.activeChannels = viewModel.recentChannels
            // A non-empty list clears any earlier error.
            viewModel.error = if (viewModel.recentChannels.isEmpty()) "No recently watched channels yet" else null
        }
    }
}
