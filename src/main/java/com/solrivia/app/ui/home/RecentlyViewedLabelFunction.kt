package com.solrivia.app.ui.home

import com.solrivia.app.data.catalog.ContentItem

/**
 * Wraps receiver.recentlyViewedLabel as a (ContentItem) -> String?; each call delegates.
 */
internal class RecentlyViewedLabelFunction(
    private val receiver: HomeViewModel,
) : (ContentItem) -> String? {
    override fun invoke(item: ContentItem): String? = receiver.recentlyViewedLabel(item)
}
