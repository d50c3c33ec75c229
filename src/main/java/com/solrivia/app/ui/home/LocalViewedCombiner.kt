package com.solrivia.app.ui.home

import com.solrivia.app.data.history.ViewedTitle
import com.solrivia.app.data.parental.CategoryRef
import com.solrivia.app.data.parental.ChannelRef
import com.solrivia.app.data.recent.RecentChannel

/** Device-local recency: recent channels, viewed titles and the
 *  parental channel and category refs combined into one value. */
internal class LocalViewedCombiner {
    /**
     * Only bundles the four inputs unchanged. The suspend four-argument shape fits a four-flow
     * combine, where a change in any input yields a new value.
     */
    suspend operator fun invoke(
        recentChannels: List<RecentChannel>,
        viewedTitles: List<ViewedTitle>,
        channelRefs: Set<ChannelRef>,
        categoryRefs: Set<CategoryRef>,
    ): HomeViewModel.LocalViewed =
        HomeViewModel.LocalViewed(
            recentChannels,
            viewedTitles,
            channelRefs,
            categoryRefs,
        )
}
