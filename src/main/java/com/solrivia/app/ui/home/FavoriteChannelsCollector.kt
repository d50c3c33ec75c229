package com.solrivia.app.ui.home

import com.solrivia.app.data.favorites.FavoriteChannel
import com.solrivia.app.data.favorites.inGuideOrder
import kotlinx.coroutines.flow.FlowCollector

/** Favorite channels, republished in guide order whenever the store
 *  changes. */
internal class FavoriteChannelsCollector(
    private val viewModel: HomeViewModel,
) : FlowCollector<List<FavoriteChannel>> {
    override suspend fun emit(value: List<FavoriteChannel>) {
        // Sorted here, so every reader of favoriteChannels gets guide order, not the store's
        // order.
        viewModel.favoriteChannels = value.inGuideOrder()
    }
}
