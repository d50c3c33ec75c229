package com.solrivia.app.ui.live

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solrivia.app.AppGraph
import com.solrivia.app.core.Outcome
import com.solrivia.app.core.outcomeOf
import com.solrivia.app.data.favorites.FavoriteChannel
import com.solrivia.app.data.favorites.inGuideOrder
import com.solrivia.app.data.live.LiveSource
import com.solrivia.app.data.recent.RecentChannel
import com.solrivia.app.data.xtream.XtLiveStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class LivePlayerViewModel(
    internal val graph: AppGraph,
    internal val accountKey: String,
) : ViewModel() {

    internal var source: LiveSource? = null
    private var hasSelectedCategory = false
    var movingStreamId: Int? by mutableStateOf(null)
        private set
    internal var pendingOrder: List<Int>? = null
    internal var favoriteOrderDirty = false
    internal var storedFavorites: List<XtLiveStream> = emptyList()

    private var catalogArchive: Map<Int, XtLiveStream> = emptyMap()

    internal fun rebuildForParentalChange() {
        val categoryId = selectedCategoryId
        when (categoryId) {
            // Regle unifiee : toutes les vues logiques sont reconstruites
            // depuis leur source depot. Categorie XC reelle => re-fetch par
            // selectCategory(). Search => search(). __favorites__/__recent__
            // reconstruites depuis leur flow.
            "__favorites__" -> viewModelScope.launch {
                val streams = toFavoriteStreams(graph.favorites.channels.first())
                storedFavorites = streams
                // While a favourite is being moved or a reorder is unsaved, only storedFavorites
                // is refreshed so the user's on-screen order is not overwritten.
                if (movingStreamId == null && !favoriteOrderDirty && pendingOrder == null) {
                    setFavoriteChannels(streams)
                    // The category is checked again because the user may have switched views while
                    // the favourites were being read.
                    if (selectedCategoryId == "__favorites__") {
                        setActiveChannels(streams)
                        setError(if (streams.isEmpty()) "No favorite channels yet" else null)
                    }
                }
            }

            "__recent__" -> viewModelScope.launch {
                val streams = toRecentStreams(graph.recentChannels.channels.first())
                setRecentChannels(streams)
                if (selectedCategoryId == "__recent__") {
                    setActiveChannels(streams)
                    setError(if (streams.isEmpty()) "No recently watched channels yet" else null)
                }
            }

            "__search__" -> {
                // A blank query is not searched again.
                if (searchQuery.isNotBlank()) search(searchQuery)
            }

            null -> {
                // If no category was ever chosen, there is nothing to reload.
                if (hasSelectedCategory) selectCategory(null, reload = true)
            }

            else -> selectCategory(categoryId, reload = true)
        }
    }

    internal fun getStoredOrder(): List<Int> = storedFavorites.map { it.streamId }

    // True when the stored order starts with the submitted ids that still exist.
    internal fun carries(stored: List<Int>, submitted: List<Int>): Boolean {
        val kept = submitted.filter { stored.contains(it) }
        // With stored [1,3,2] and submitted [1,9,3], kept is [1,3] and equals stored.take(2), so
        // this is true; stored [3,1,2] gives false.
        return stored.take(kept.size) == kept
    }

    internal fun committedFavorites(): List<XtLiveStream> {
        val committed = pendingOrder ?: return storedFavorites
        val byId = storedFavorites.associateBy { it.streamId }
        val ordered = committed.mapNotNull { byId[it] }
        // Ids in pendingOrder that are no longer stored are dropped, and stored channels absent
        // from it are appended in stored order: pending [2,9], stored [1,2] gives [2,1].
        val missing = storedFavorites.filter { f -> ordered.none { it.streamId == f.streamId } }
        return ordered + missing
    }

    // Takes archive data and, when blank, the EPG id from the catalogue entry.
    private fun withCatalog(stream: XtLiveStream): XtLiveStream {
        val c = catalogArchive[stream.streamId] ?: return stream
        return stream.copy(
            epgChannelId = stream.epgChannelId.ifBlank { c.epgChannelId },
            tvArchive = c.tvArchive,
            tvArchiveDuration = c.tvArchiveDuration,
        )
    }

    private suspend fun refreshCatalogArchive(all: Boolean = false) {
        val src = source ?: return
        val needed = (storedFavorites + favoriteChannels + recentChannels)
            .map { it.streamId }.toSet()
        // Normally only ids not yet cached are fetched; all = true re-fetches every known id.
        val toFetch = if (all) needed else needed - catalogArchive.keys
        if (toFetch.isEmpty()) return

        // On failure the cache and every list are left unchanged.
        outcomeOf { src.fetchCatalogRows(toFetch) }.also { r ->
            if (r !is Outcome.Ok) return
        }.let { r ->
            val rows = (r as Outcome.Ok).value
            // Fetched rows replace cached entries with the same streamId.
            catalogArchive = catalogArchive + rows.associateBy { it.streamId }
            storedFavorites = storedFavorites.map(::withCatalog)
            setFavoriteChannels(favoriteChannels.map(::withCatalog))
            setRecentChannels(recentChannels.map(::withCatalog))
            // Only the favourites and recent views are built from these lists, so real categories
            // are not touched.
            if (selectedCategoryId == "__favorites__" || selectedCategoryId == "__recent__") {
                setActiveChannels(activeChannels.map(::withCatalog))
            }
            setPlayingChannel(playingChannel?.let(::withCatalog))
            setPreviousChannel(previousChannel?.let(::withCatalog))
        }
    }

    // Re-fetches catalogue archive data for every known channel.
    private fun recheckCatalogArchive() {
        viewModelScope.launch { refreshCatalogArchive(all = true) }
    }

    internal fun toFavoriteStreams(favorites: List<FavoriteChannel>): List<XtLiveStream> =
        visibleChannels(
            favorites.filter { it.accountKey == accountKey }.inGuideOrder()
                .map {
                    withCatalog(XtLiveStream(
                        num = it.num,
                        name = it.name,
                        streamId = it.streamId,
                        streamIcon = it.logo,
                        categoryId = it.categoryId,
                        tvArchive = it.tvArchive,
                    ))
                }
        )

    internal fun toRecentStreams(recents: List<RecentChannel>): List<XtLiveStream> =
        visibleChannels(
            recents.filter { it.accountKey == accountKey }
                .sortedByDescending { it.watchedAt }
                .map {
                    withCatalog(XtLiveStream(
                        num = it.num,
                        name = it.name,
                        streamId = it.streamId,
                        streamIcon = it.logo,
                        categoryId = it.categoryId,
                        tvArchive = it.tvArchive,
                    ))
                }
        )
}
