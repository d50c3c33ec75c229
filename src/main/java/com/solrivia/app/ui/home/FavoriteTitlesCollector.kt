package com.solrivia.app.ui.home

import com.solrivia.app.data.catalog.ContentItem
import kotlinx.coroutines.flow.FlowCollector

/** Favorite movies and shows, republished whenever the store changes. */
internal class FavoriteTitlesCollector(
    private val viewModel: HomeViewModel,
) : FlowCollector<List<ContentItem>> {
    /**
     * Each emission replaces the whole list; an empty list clears the favorites.
     */
    override suspend fun emit(value: List<ContentItem>) {
        viewModel.favoriteTitles = value
    }
}
