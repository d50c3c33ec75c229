package com.solrivia.app.ui.live

import com.solrivia.app.data.favorites.FavoriteChannel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for [LivePlayerViewModel]'s favorites flow.
 */
internal class FavoriteChannelsCollector(
    private val viewModel: LivePlayerViewModel,
) : FlowCollector<List<FavoriteChannel>> {
    override suspend fun emit(value: List<FavoriteChannel>) {
        val stored = viewModel.toFavoriteStreams(value).also { viewModel.storedFavorites = it }
        // Once the stored order carries the pending order, the pending order is no longer needed.
        val pending = viewModel.pendingOrder
        // Cleared only once the stored order carries it; until then it keeps pinning the on-screen
        // order below.
        if (pending != null && viewModel.carries(viewModel.storedOrder, pending)) {
            viewModel.pendingOrder = null
        }
        val display = if (
            viewModel.movingStreamId != null ||
            viewModel.favoriteOrderDirty ||
            viewModel.pendingOrder != null
        ) {
            // Example: on screen [3, 1], stored [1, 2, 3] gives [3, 1, 2]; a shown channel no
            // longer stored is dropped.
            val storedById = stored.associateBy { it.streamId }
            // Keep the current on-screen order for channels still stored, then append
            // any stored channels not yet shown.
            val ordered = viewModel.favoriteChannels.mapNotNull { storedById[it.streamId] }
            val orderedIds = ordered.map { it.streamId }.toSet()
            ordered + stored.filterNot { it.streamId in orderedIds }
        } else {
            stored
        }
        viewModel.favoriteChannels = display
        // A move whose channel is no longer among the favorites is abandoned.
        val moving = viewModel.movingStreamId
        // Checked against the list just displayed, so it must stay after favoriteChannels is
        // assigned.
        if (moving != null && display.none { it.streamId == moving }) {
            viewModel.abandonFavoriteMove()
        }
        val selectedId = viewModel.selectedCategoryId
        // Only the favorites category mirrors favoriteChannels into the active list; other
        // categories keep theirs.
        if (selectedId == "__favorites__") {
            viewModel.activeChannels = viewModel.favoriteChannels
            viewModel.error = if (viewModel.favoriteChannels.isEmpty()) "No favorite channels yet" else null
        }
        viewModel.refreshCatalogArchive()
    }
}
