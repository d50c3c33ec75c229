package com.solrivia.app.ui.live

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solrivia.app.AppGraph
import com.solrivia.app.core.Outcome
import com.solrivia.app.core.outcomeOf
import com.solrivia.app.data.live.LiveSource
import com.solrivia.app.data.xtream.EpgProgram
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class LivePlayerViewModel(val graph: AppGraph, val accountKey: String, var source: LiveSource?) : ViewModel() {
    private var hasSelectedCategory = false

    private var categoryJob: Job? = null

    // Set when the screen is entered through a deep link; cleared when the tune fails.
    private var enteredByDeepLink = false

    var searchQuery by mutableStateOf("")
        private set

    private suspend fun tuneTo(catId: String, streamId: Int, catchup: EpgProgram? = null) {
        val src = source ?: return
        if (streamId <= 0) return

        // Cancel any in-flight category load before loading the target category.
        setSelectedCategoryId(catId)
        setActiveChannels(emptyList())
        setError(null)
        setCategoryLoading(true)

        categoryJob?.cancel()
        // The category loads inside the caller's coroutine, so the tune waits for it and
        // categoryJob does not track it.
        val categoryResult = outcomeOf {
            when (catId) {
                "__favorites__" -> toFavoriteStreams(graph.favorites.channels.first())
                "__recent__" -> toRecentStreams(graph.recentChannels.channels.first().filter { it.accountKey == accountKey })
                else -> src.loadChannels(catId)
            }
        }
        val categoryChannels = when (categoryResult) {
            is Outcome.Ok -> categoryResult.value
            is Outcome.Err -> {
                setError(categoryResult.message)
                setCategoryLoading(false)
                enteredByDeepLink = false
                return
            }
        }

        val channels = visibleChannels(categoryChannels)
        setActiveChannels(channels)
        setCategoryLoading(false)

        val target = channels.firstOrNull { it.streamId == streamId } ?: run {
            setError("Channel not found in this playlist")
            enteredByDeepLink = false
            return
        }

        // Catch-up availability is judged against the current wall-clock time.
        if (catchup != null && !canCatchup(target, catchup, System.currentTimeMillis())) {
            setError("This program is no longer available for catch-up")
            enteredByDeepLink = false
            return
        }

        if (catchup != null) playCatchup(target, catchup) else play(target)

        // Guide data is prefetched for the first 10 channels only.
        channels.take(10).forEach { requestGuideEpg(it.streamId) }
    }
    fun selectCategory(categoryId: String, prefetchEpg: Boolean = false, force: Boolean = false) {
        hasSelectedCategory = true
        // A pending favorite move only applies within its category, so it is abandoned on
        // switching.
        if (movingStreamId != null && categoryId != selectedCategoryId) abandonFavoriteMove()

        // Favorites and recent come from lists already held in memory, so no load job starts and
        // any running one is cancelled.
        if (categoryId == "__favorites__") {
            setSelectedCategoryId(categoryId)
            categoryJob?.cancel()
            setCategoryLoading(false)
            setActiveChannels(favoriteChannels)
            setError(if (favoriteChannels.isEmpty()) "No favorite channels yet" else null)
            if (prefetchEpg) {
                favoriteChannels.take(10).forEach { requestGuideEpg(it.streamId) }
            }
            recheckCatalogArchive()
            return
        }

        if (categoryId == "__recent__") {
            setSelectedCategoryId(categoryId)
            categoryJob?.cancel()
            setCategoryLoading(false)
            setActiveChannels(recentChannels)
            setError(if (recentChannels.isEmpty()) "No recently watched channels yet" else null)
            if (prefetchEpg) recentChannels.take(10).forEach { requestGuideEpg(it.streamId) }
            recheckCatalogArchive()
            return
        }

        // Search results are left as they are: selection, channels and any running load stay
        // unchanged.
        if (categoryId == "__search__") return

        val src = source ?: return
        // Re-selecting the shown category is a no-op while it has channels or its load is still
        // running; force reloads anyway.
        if (!force && categoryId == selectedCategoryId && (activeChannels.isNotEmpty() || categoryJob?.isActive == true)) return
        setSelectedCategoryId(categoryId)
        setActiveChannels(emptyList())
        setError(null)
        setCategoryLoading(true)

        categoryJob?.cancel()
        categoryJob = viewModelScope.launch {
            when (val r = outcomeOf { src.loadChannels(categoryId) }) {
                is Outcome.Ok -> {
                    // A newer selection may have replaced the category while this load ran, so
                    // stale results are dropped instead of overwriting the current list.
                    if (selectedCategoryId == categoryId) {
                        val channels = visibleChannels(r.value)
                        setActiveChannels(channels)
                        if (channels.isEmpty()) setError("No channels in this category")
                        if (prefetchEpg) channels.take(10).forEach { requestGuideEpg(it.streamId) }
                    }
                }
                is Outcome.Err -> {
                    if (selectedCategoryId == categoryId) {
                        setActiveChannels(emptyList())
                        setError(r.message)
                    }
                }
            }
            // Only the load for the current category clears the spinner; a newer load keeps its
            // own loading state.
            if (selectedCategoryId == categoryId) setCategoryLoading(false)
        }
    }

}
