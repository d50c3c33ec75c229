package com.solrivia.app.ui.mobile

import com.solrivia.app.data.catalog.ContentItem
import com.solrivia.app.ui.home.HomeViewModel

/**
 * Narrows the nullable function type, so this label is never null.
 */
internal class RecentlyViewedLabelFn(private val viewModel: HomeViewModel) : (ContentItem) -> String? {
    override fun invoke(item: ContentItem): String = viewModel.recentlyViewedLabel(item)
}
