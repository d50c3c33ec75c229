package com.solrivia.app.ui.live

import com.solrivia.app.data.categories.CategoryNames
import kotlinx.coroutines.flow.FlowCollector

/** Collector for [LivePlayerViewModel]'s custom-category-names flow — re-derives the nav rail's shown list against the fresh names. */
internal class CategoryNamesCollector(
    private val viewModel: LivePlayerViewModel,
) : FlowCollector<CategoryNames> {
    override suspend fun emit(value: CategoryNames) {
        viewModel.categoryNames = value
        // Assigned after categoryNames so shownCategories() runs with the new names in place.
        viewModel.categories = viewModel.shownCategories()
    }
}
