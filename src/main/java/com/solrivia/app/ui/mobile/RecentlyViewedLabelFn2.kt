package com.solrivia.app.ui.mobile

import com.solrivia.app.data.catalog.ContentItem
import com.solrivia.app.ui.home.HomeViewModel

/**
 * The Recently viewed subtitle of an item, as a plain function object; null when the item has
 * no label.
 */
internal class RecentlyViewedLabelFn2(private val viewModel: HomeViewModel) : (ContentItem) -> String? {
    override fun invoke(item: ContentItem): String? = viewModel.recentlyViewedLabel(item)
}
