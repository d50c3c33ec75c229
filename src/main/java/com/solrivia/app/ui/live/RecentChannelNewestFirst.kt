/*
 * Sorts recent channels by lastWatchedAt, newest first; equal times compare as equal.
 */
package com.solrivia.app.ui.live

import com.solrivia.app.data.recent.RecentChannel

internal object RecentChannelNewestFirst : Comparator<RecentChannel> {
    /**
     * Comparing b to a, not a to b, reverses the ascending order.
     */
    override fun compare(a: RecentChannel, b: RecentChannel) = b.lastWatchedAt.compareTo(a.lastWatchedAt)
}
