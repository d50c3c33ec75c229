package com.solrivia.app.ui.search

import com.solrivia.app.data.favorites.FavoriteChannel
import com.solrivia.app.data.live.LiveHit
import com.solrivia.app.data.parental.ParentalPolicy

/**
 * Decide whether (and what) the ⋯ menu offers for a search-result channel row.
 *
 * The parental filter applies FIRST and the row is inert (no menu) if the channel is hidden,
 * or locked and a session PIN hasn't cleared it. Only actionable rows get favorites.
 */
object SearchChannelMenu {

    /** True if [hit] is already favorited for its account (ignoring parental). */
    fun isFavorite(hit: LiveHit, favorites: List<FavoriteChannel>): Boolean =
        favorites.any { it.accountKey == hit.accountKey && it.streamId == hit.channel.streamId }

    /**
     * The favorite action to offer, or null if the row shows no menu — i.e. it's hidden, locked a session
     * PIN hasn't cleared, or [favorites]/[parental] aren't loaded yet.
     */
    fun actionFor(hit: LiveHit, favorites: List<FavoriteChannel>?, parental: ParentalSets?, sessionUnlocked: Boolean): SearchChannelAction? {
        // Until both favorites and parental sets load, show no menu rather than guess the toggle
        // or expose a filtered row.
        if (favorites == null || parental == null) return null
        val c = hit.channel
        // Hidden is checked before locked, so an unlocked session never brings back a hidden
        // channel.
        if (ParentalPolicy.channelHidden(hit.accountKey, c.streamId, c.categoryId, parental.hidden, parental.hiddenCategories)) return null
        if (ParentalPolicy.channelLocked(hit.accountKey, c.streamId, c.categoryId, parental.locked, parental.lockedCategories) && !sessionUnlocked) return null
        // A favorite matches only when both account and stream id agree.
        return if (isFavorite(hit, favorites)) SearchChannelAction.REMOVE_FAVORITE else SearchChannelAction.ADD_FAVORITE
    }
}
