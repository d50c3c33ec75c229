package com.solrivia.app.ui.search

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavController
import com.solrivia.app.AppGraph
import com.solrivia.app.data.catalog.ContentItem
import com.solrivia.app.data.catalog.PlaybackRequest
import com.solrivia.app.data.catalog.SourcesRegistry
import com.solrivia.app.data.favorites.FavoriteChannel
import com.solrivia.app.data.favorites.toFavoriteChannel
import com.solrivia.app.data.live.LiveHit
import com.solrivia.app.data.live.LiveResults
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Search state plus the debounced search logic, driven through [onQueryChange].
 */
class SearchViewModel(private val graph: AppGraph) : ViewModel() {
    var query by mutableStateOf("")
        private set
    var items by mutableStateOf<List<ContentItem>>(emptyList())
        private set
    // The best Live TV matches for the current query.
    var channels by mutableStateOf<List<LiveHit>>(emptyList())
        private set
    // loading reflects the MOVIES phase only, so channels don't block the
    // movies section with a spinner. channelsLoading covers the channel
    // resolution so the empty-state copy can't flash mid-search.
    var loading by mutableStateOf(false)
        private set
    var channelsLoading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var partialError by mutableStateOf<String?>(null)
        private set
    var searched by mutableStateOf(false)
        private set
    // The user's live-TV favorites, fed by the shared FavoritesStore — feeds
    // the shared SearchChannelMenu dialog.
    var favoriteChannels: List<FavoriteChannel>? by mutableStateOf(null)
        private set
    // Parental-control match sets — feeds the shared SearchChannelMenu dialog.
    var parental: ParentalSets? by mutableStateOf(null)
        private set
    private var searchSeq = 0
    private var searchJob: Job? = null

    init {
        viewModelScope.launch {
            // favoriteChannels stays null until the first emission; isFavorite treats that as no
            // favorites, while channelAction receives the null as is.
            graph.favorites.channels.collect { favoriteChannels = it }
        }
        viewModelScope.launch {
            combine(
                graph.parental.locked, graph.parental.hidden,
                graph.parental.lockedCategories, graph.parental.hiddenCategories,
            ) { locked, hidden, lockedCats, hiddenCats ->
                ParentalSets(locked, hidden, lockedCats, hiddenCats)
            }.collect { parental = it }
        }
    }

    /** True while either section is resolving. */
    val busy get() = loading || channelsLoading

    /** Whether [hit] is a live-TV favorite — drives the long-press menu. */
    fun isFavorite(hit: LiveHit): Boolean =
        SearchChannelMenu.isFavorite(hit, favoriteChannels.orEmpty())

    /**
     * The long-press menu action for [hit], or null when it gets no menu.
     */
    fun channelAction(hit: LiveHit, sessionUnlocked: Boolean) =
        SearchChannelMenu.actionFor(hit, favoriteChannels, parental, sessionUnlocked)

    /** Adds or removes [hit]'s channel in the live-TV favorites. */
    fun setFavorite(hit: LiveHit, action: SearchChannelAction) {
        viewModelScope.launch {
            val sessionUnlocked = graph.parentalSession.unlocked.value
            // The menu action is recomputed with the current unlock state; when no menu is
            // allowed, nothing is written. The action argument decides add or remove.
            channelAction(hit, sessionUnlocked) ?: return@launch
            graph.favorites.setChannelFavorite(
                hit.channel.toFavoriteChannel(hit.accountKey),
                action == SearchChannelAction.ADD_FAVORITE,
            )
            // Cloud sync is scheduled only after the local favorite write returns.
            graph.cloudTvFavoritesSync.scheduleSync(hit.accountKey)
        }
    }

    fun onQueryChange(newQuery: String, debounce: Boolean = true) {
        // Re-running the SAME in-flight/settled query is a no-op, so it can't
        // relaunch the search and cancel it mid-flight. An identical query
        // after a failed run is a RETRY.
        if (
            newQuery == query &&
            (busy || searched) &&
            error == null
        ) return
        // Identical query after an error: launch the same search again,
        // retrying the failed sources.
        val isRetry = newQuery == query && error != null
        query = newQuery
        val q = newQuery.trim()
        // Trimmed queries under two characters clear everything and reset searched, so retyping
        // the same short text just repeats this reset.
        if (q.length < 2) {
            searchSeq++       // cancel any in-flight search
            searchJob?.cancel()  // and its I/O
            items = emptyList(); channels = emptyList()
            error = null; partialError = null
            loading = false; channelsLoading = false; searched = false
            return
        }
        val delay = if (debounce) DEBOUNCE_MS else 0L
        launchSearch(q, delay, retryFailed = isRetry)
    }

    private companion object {
        /** The generic search failure shown when a source errors mid-flight. */
        const val SEARCH_FAILED = "Search failed. Try again."
        // Quiet window before querying, so typing doesn't spam the source.
        const val DEBOUNCE_MS = 250L
    }

    /** Retries the current query now (no debounce) — wired to the Retry button. */
    fun retry() {
        val q = query.trim()
        // Ignored while either section is still resolving; it always retries failed sources, even
        // with no current error.
        if (!busy && q.length >= 2) launchSearch(q, 0L, retryFailed = true)
    }

    private fun launchSearch(q: String, settleMs: Long, retryFailed: Boolean) {
            // One generation counter (searchSeq) numbers EVERY search; results
            // from an older generation are never applied.
            searchJob?.cancel()
            // Both this and the short-query reset bump searchSeq, so any result whose captured
            // mySeq no longer matches is dropped, even if its coroutine was not yet cancelled.
            val mySeq = ++searchSeq
            // Clear stale results + CANCEL any in-flight search FIRST, so a
            // fast retype can't leave an older search's results applying on top.
            items = emptyList(); channels = emptyList()
            // Both flags go true before the debounce delay, so busy is already true during the
            // quiet window and a repeated query is ignored instead of restarting the timer.
            loading = true; channelsLoading = true; error = null; partialError = null

            searchJob = viewModelScope.launch {
                try {
                    if (settleMs > 0) delay(settleMs) // quiet window; no-op when debounce is off
                    // Completed once the titles phase ends, releasing the live
                    // search's wait.
                    val titlesDone = CompletableDeferred<Unit>()
                    // Live runs alongside the titles and publishes its own section;
                    // its result is awaited before `searched = true`.
                    val liveJob = async {
                        val results = try {
                            graph.liveSearch.search(q) { titlesDone.await() }
                        } catch (e: CancellationException) {
                            // Cancellation is rethrown so a superseded search stops instead of
                            // being reported as a failed source.
                            throw e
                        } catch (e: Exception) {
                            LiveResults(
                                emptyList(), listOf(SEARCH_FAILED),
                            )
                        }
                        // Live failures are merged with the titles' errors below.
                        if (mySeq == searchSeq) {
                            channels = results.hits
                            channelsLoading = false
                        }
                        results
                    }
                    val live = try {
                        graph.sources.searchVod(q, retryFailed = retryFailed)
                    } catch (ce: CancellationException) {
                        throw ce
                    } catch (e: Exception) {
                        // A source erroring or dropping mid-query must surface as an
                        // error (clearing the spinner) — never crash the app.
                        SourcesRegistry.SearchResults(
                            emptyList(), listOf(SEARCH_FAILED),
                        )
                    } finally {
                        // Completing in finally releases the live search's gate even when
                        // searchVod throws, so liveJob.await() below cannot hang on a failed
                        // titles phase.
                        titlesDone.complete(Unit) // never leave the live search waiting
                    }
                    if (mySeq != searchSeq) return@launch
                    items = live.items
                    loading = false
                    // Live is awaited only after the titles are published, so movies show without
                    // waiting for channel resolution.
                    val liveResults = liveJob.await()
                    if (mySeq != searchSeq) return@launch // a newer query superseded us
                    // Both phases use the same SEARCH_FAILED text, so if both fail, distinct()
                    // collapses the two entries to one line.
                    val errs = (liveResults.errors + live.errors).distinct()
                    if (errs.isEmpty()) {
                        error = null; partialError = null
                    } else if (
                        live.items.isEmpty() && liveResults.hits.isEmpty()
                    ) {
                        // A full error only when neither section has anything to show; otherwise
                        // results stay visible with the partial-error note.
                        error = errs.joinToString("\n"); partialError = null
                    } else {
                        error = null
                        partialError = "Some sources didn't respond — results may be incomplete."
                    }
                    // Set only after both phases finish, so the early return in onQueryChange
                    // treats a repeat of this query as settled rather than relaunching it.
                    searched = true
                } finally {
                    // Safety net: no normal or ERROR path may leave a spinner spinning.
                    if (mySeq == searchSeq) { loading = false; channelsLoading = false }
                }
            }
    }

    fun play(item: ContentItem, nav: NavController) {
        viewModelScope.launch {
            // A null playback leaves the screen unchanged; the pending request is set before
            // navigating so the player route can pick it up.
            val playback = graph.sources.playbackFor(item) ?: return@launch
            graph.playbackGateway.pending = PlaybackRequest(listOf(playback), 0)
            nav.navigate("player")
        }
    }
}
