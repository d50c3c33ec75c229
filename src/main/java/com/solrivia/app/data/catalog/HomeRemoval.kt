package com.solrivia.app.data.catalog

/**
 * Source of a "Remove from this row" action on a Home tile. Each variant
 * carries the ids its entry is keyed by.
 */
sealed interface HomeRemoval {
    /** Emby "Continue Watching" entry. */
    data class EmbyResume(val itemId: String) : HomeRemoval

    /** Emby "Recently Watched" entry. */
    data class EmbyPlayed(val itemId: String) : HomeRemoval

    /** Xtream "Continue Watching" entry. */
    data class XtreamResume(val key: String) : HomeRemoval

    /** Xtream "Recently Watched" entry, keyed by account, kind and id. */
    data class ViewedTitle(val accountKey: String, val kind: String, val id: Int) : HomeRemoval

    /** Xtream "Recent Channels" entry, keyed by account + stream id. */
    data class RecentChannel(val accountKey: String, val streamId: Int) : HomeRemoval
}
