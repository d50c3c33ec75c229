package com.solrivia.app.ui.home

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavController
import com.solrivia.app.AppGraph
import com.solrivia.app.data.catalog.ContentItem
import com.solrivia.app.data.catalog.HomeContent
import com.solrivia.app.data.catalog.HomeRemoval
import com.solrivia.app.data.catalog.PlaybackRequest
import com.solrivia.app.data.catalog.Viewed
import com.solrivia.app.data.catalog.homeRemovalFor
import com.solrivia.app.data.catalog.mergeRecentlyViewed
import com.solrivia.app.data.catalog.playedSinceClear
import com.solrivia.app.data.catalog.viewedLabel
import com.solrivia.app.data.catalog.withoutContinueTile
import com.solrivia.app.data.favorites.FavoriteChannel
import com.solrivia.app.data.history.ViewedTitle
import com.solrivia.app.data.parental.CategoryRef
import com.solrivia.app.data.parental.ChannelRef
import com.solrivia.app.data.recent.RecentChannel
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HomeViewModel(
    internal val graph: AppGraph,
) : ViewModel() {
    private var contentState by mutableStateOf<HomeContent?>(null)
    var content: HomeContent?
        get() = contentState
        set(value) {
            contentState = value
            // Publish the shown content, stamped with its account revision,
            // to the app graph.
            graph.hubContent.value = value?.let { activeRev to it }
        }

    // True until the first layer (the cache, in the common case) lands, so a
    // cold start shows a spinner instead of blank rows.
    var loading by mutableStateOf(true)

    // True while the on-screen catalog is being re-fetched in the background;
    // the previous catalog stays visible during a refresh.
    var refreshing by mutableStateOf(false)

    var favoriteTitles by mutableStateOf<List<ContentItem>>(emptyList())
    var favoriteChannels by mutableStateOf<List<FavoriteChannel>>(emptyList())
    var recentlyViewed by mutableStateOf<List<Viewed>>(emptyList())

    // Latest device-local watch history, kept separately so `recentlyViewed`
    // can be recomputed when the Emby list arrives later (or vice versa)
    // instead of the first source to emit overwriting both.
    internal class LocalViewed(
        val channels: List<RecentChannel>,
        val titles: List<ViewedTitle>,
        val hidden: Set<ChannelRef>,
        val hiddenCategories: Set<CategoryRef>,
    )
    internal var localViewed = LocalViewed(emptyList(), emptyList(), emptySet(), emptySet())
    // Server-side plays, held as plain facts; filtering happens in the merge
    // in rebuildRecentlyViewed.
    internal var embyViewed: List<Viewed> = emptyList()
    // Drives the on-tile elapsed-time labels; a minute tick keeps them
    // current while Home is on screen.
    private var labelNow by mutableStateOf(graph.syncClock.now())

    /** Which account revision the home's working state belongs to (-1 when
     *  the revision read failed). Loads and pulls compare against it so a
     *  result for another account is dropped. */
    internal var activeRev = 0
    /** Completes once [activeRev] has been read; the Emby pull waits on it
     *  because its rows are attributed to the active account. */
    private val revisionKnown = CompletableDeferred<Unit>()

    // lastLoadAt tracks any load that reached publication, lastCompleteLoadAt
    // only complete ones, so a partial fetch retries on a short timer.
    // lastRefreshGen detects that a background sync rebuilt the catalogs.
    var lastRefreshGen = graph.homeRefreshGeneration
    private var lastLoadAt = 0L
    private var lastCompleteLoadAt = 0L
    // The job currently loading home (at most one; a new load cancels it).
    internal var loadJob: Job? = null
    private var refreshAllJob: Job? = null
    // The in-flight Emby recently-played pull.
    private var embyPull: Job? = null
    private var removalCount = 0L   // the newest stamp, bookmarked by loads
    // Continue removals stamped with removalCount, re-applied to loads that
    // started before them. The stamps are monotonic, so this stays sorted;
    // only the latest 50 are kept.
    internal var continueRemovals: List<Pair<Long, ContentItem>> = emptyList()
    // Continue removals whose server call is still pending; every published
    // content subtracts them.
    internal var pendingContinueRemovals: List<ContentItem> = emptyList()

    init {
        viewModelScope.launch {
            // Warm start: show the cached home of this account revision
            // before the network load.
            val rev = runCatching { graph.accounts.currentRevision() }
                .getOrElse { if (it is CancellationException) throw it; -1 }
            activeRev = rev
            revisionKnown.complete(Unit)
            // A failed revision read (-1) skips the cache, since there is no revision to key it
            // by.
            val cached = if (rev < 0) null else runCatching { graph.homeCache.load(rev) }
                .getOrElse { if (it is CancellationException) throw it; null }
            // The content check stops an older cache from replacing a network result published
            // while the revision and cache reads were suspended.
            if (cached != null && content == null) {
                content = runCatching { graph.sources.withoutHiddenTitles(cached) }
                    .getOrElse { if (it is CancellationException) throw it; cached }
                loading = false
            }
            refresh(rev)
            // The first emission usually equals the revision read above and is skipped by the
            // equality check.
            graph.accounts.revision.distinctUntilChanged().collect { newRev ->
                if (newRev == activeRev) return@collect
                // Another account set is active: drop the old state and load
                // the new revision.
                activeRev = newRev
                embyViewed = emptyList()
                content = null
                refresh(newRev)
                // Restart cancels a pull still running for the previous account.
                refreshRecentlyViewed(restart = true)
            }
        }
        viewModelScope.launch {
            graph.favorites.titles.collect { favoriteTitles = it }
        }
        viewModelScope.launch {
            graph.favorites.channels.collect { favoriteChannels = it }
        }
        viewModelScope.launch {
            combine(
                graph.recentChannels.channels,
                graph.viewHistory.titles,
                graph.parental.hidden,
                graph.parental.hiddenCategories,
            ) { channels, titles, hidden, hiddenCategories ->
                LocalViewed(channels, titles, hidden, hiddenCategories)
            }.collect {
                localViewed = it
                rebuildRecentlyViewed()
            }
        }
        refreshRecentlyViewed()
        viewModelScope.launch {
            // Skip the current value; reload only when library hides change.
            graph.parental.libraryHides.distinctUntilChanged().drop(1).collect {
                refresh()
            }
        }
        viewModelScope.launch {
            while (true) {
                delay(60_000L)
                labelNow = graph.syncClock.now()
            }
        }
        viewModelScope.launch {
            // Register this home in the app-wide set of busy home loads.
            snapshotFlow { loading || refreshing }.collect { busy ->
                graph.homeLoads.update { if (busy) it + this@HomeViewModel else it - this@HomeViewModel }
            }
        }
    }

    override fun onCleared() {
        graph.homeLoads.update { it - this }
        // Clears the shared hub content only if it is still this instance's content (compared by
        // identity), so a newer home that has published since keeps its entry.
        if (graph.hubContent.value?.second === contentState) graph.hubContent.value = null
    }

    fun refresh(rev: Int = activeRev) {
        // Supersede: a revision transition must not race an in-flight load,
        // and the Refresh button must win over a startup pass.
        loadJob?.cancel()
        // The job starts lazily so that loadJob already points at it before runLoad runs;
        // otherwise the identity check in runLoad's finally could miss this load and leave loading
        // and refreshing raised.
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            // Passes the load its own Job, which the finally block compares with loadJob to decide
            // who lowers the indicators.
            runLoad(rev, coroutineContext[Job])
        }
        loadJob = job
        job.start()
    }

    private suspend fun runLoad(rev: Int, thisJob: Job?) {
        try {
            if (content == null) loading = true
            refreshing = true
            // Capture the removal bookmark NOW, before the load suspends:
            // a swipe landing mid-load must still have its prune re-applied
            // at publication.
            val removalsAtStart = removalCount
            val loaded = graph.sources.homeContent()
            val published = loaded.withoutRemovalsAfter(removalsAtStart)
            // Cancelled mid-load (superseded): publish nothing — the
            // winner owns state.
            coroutineContext.ensureActive()
            // A revision transition mid-load supersedes this result: it
            // carries the OLD accounts' lists and must not paint over —
            // or cache under — the new revision's working state.
            if (rev != activeRev) return
            // Set for partial loads too, which is what arms the one-minute retry in
            // refreshIfStale.
            lastLoadAt = System.currentTimeMillis()
            val prev = content
            // Without a previous catalog, a partial load is still published so the rows are not
            // empty.
            if (!published.complete && prev != null) {
                // Partial fetch: keep the previous catalog and take only the
                // fresh failure notices.
                content = prev.copy(errors = published.errors)
            } else {
                content = published
                if (published.complete) lastCompleteLoadAt = lastLoadAt
            }
            // COMPLETE loads only, never the degraded merge: partial
            // catalogs must not overwrite the warm start.
            if (published.complete && rev >= 0) {
                runCatching { graph.homeCache.save(loaded, rev) }
                    .onFailure { if (it is CancellationException) throw it }
            }
            if (removedSince(removalsAtStart)) {
                // A removal landed mid-load: refill Continue once this load
                // has finished and lowered its indicators.
                viewModelScope.launch {
                    thisJob?.join()
                    refreshContinueWatching()
                }
            }
        } finally {
            // Only the current load lowers the indicators.
            if (loadJob === thisJob) {
                loading = false
                refreshing = false
            }
        }
    }

    /**
     * Cheap staleness nudge for call sites that fire often. Does nothing
     * while a load is in flight; reloads when nothing has loaded yet, when
     * the last complete catalog is older than the guide refresh interval, or
     * a minute after a partial load. Otherwise only re-checks catch-up flags.
     */
    fun refreshIfStale() {
        if (loading) return
        if (loadJob?.isActive == true) return
        val now = System.currentTimeMillis()
        val lastComplete = lastCompleteLoadAt
        // Example: a partial load at t with no newer complete one makes lastLoadAt >
        // lastCompleteLoadAt, so a call after t + 60s reloads and earlier calls only recheck
        // catch-up.
        val ready = lastLoadAt == 0L ||
            (lastComplete > 0L && now - lastComplete > graph.guideRefreshMs) ||
            // Short debounce for partial loads: retries are a minute apart
            // without reloading on every call.
            (lastLoadAt > lastComplete && now - lastLoadAt > 60_000L)
        if (ready) refresh()
        else recheckCatchup()
    }

    // Catch-up flags can change per account without a catalog change;
    // re-derive them without a full load and patch the shown sections.
    private fun recheckCatchup() {
        val shown = content ?: return
        val rev = activeRev
        viewModelScope.launch {
            val fresh = graph.sources.withCatchupFlags(shown)
                .xtreamSections.associate { it.accountKey to it.hasCatchup }
            val current = content ?: return@launch
            // A reload in flight or an account change makes these flags stale for the shown
            // content.
            if (rev != activeRev || (loadJob?.isActive == true)) return@launch
            val merged = current.xtreamSections.map { s ->
                val flag = fresh[s.accountKey]
                if (flag != null && flag != s.hasCatchup) s.copy(hasCatchup = flag) else s
            }
            // Publishes only on a real change, because each assignment also pushes to the hub
            // content.
            if (merged != current.xtreamSections) {
                content = current.copy(xtreamSections = merged)
            }
        }
    }

    /**
     * Bypass the staleness check — the pull-to-refresh gesture refetches
     * recently viewed and the full catalog even when they loaded recently.
     * Waits out an in-flight source refresh first, so the fetch does not
     * snapshot the catalogs mid-rebuild.
     */
    fun forceRefresh() {
        loadJob?.cancel()
        if (content != null) refreshing = true
        refreshRecentlyViewed(restart = true)
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            // Waits for the refresher before invalidating, so the load does not read catalogs
            // mid-rebuild.
            graph.refresher.awaitIdle()
            // Drop both catalog tiers (Xtream catalog and the disk cache) so
            // this reload fetches fresh.
            runCatching { graph.sources.invalidateXtreamCatalog() }
                .onFailure { if (it is CancellationException) throw it }
            runCatching { graph.homeCache.clear() }.onFailure { if (it is CancellationException) throw it }
            runLoad(activeRev, coroutineContext[Job])
        }
        loadJob = job
        job.start()
    }

    fun refreshAll() {
        // At most one refresh-all runs; extra calls while it is active are ignored.
        if (refreshAllJob?.isActive == true) return
        refreshAllJob = viewModelScope.launch {
            if (content != null) refreshing = true
            graph.refresher.refreshAll()
            // The generation moves only when the refresher rebuilt home catalogs; otherwise no
            // reload is forced.
            if (lastRefreshGen != graph.homeRefreshGeneration) {
                lastRefreshGen = graph.homeRefreshGeneration
                forceRefresh()
            }
            loadJob?.join()   // tiles reflect the refreshed snapshots
            // With no reload running, nothing else lowers the indicator.
            if (loadJob?.isActive != true) refreshing = false
        }
    }

    // Re-fetches only the Continue row and swaps it into the shown content.
    fun refreshContinueWatching() {
        refreshRecentlyViewed()
        viewModelScope.launch {
            if (content == null) return@launch
            // Skipped while a full load is running, since that load will publish its own Continue
            // row.
            if (loadJob?.isActive == true) return@launch
            val rev = activeRev
            // Bookmark taken before the fetch, so removals made during it are re-applied below.
            val mark = removalCount
            val row = runCatching { graph.sources.continueWatching() }.getOrElse { return@launch }
            if (activeRev != rev || loadJob?.isActive == true) return@launch
            val current = content ?: return@launch
            val others = current.rows.filter { it.key != "continue" }
            // The fresh Continue row goes first; a null row removes the row altogether.
            content = current.copy(rows = if (row != null) listOf(row) + others else others)
                .withoutRemovalsAfter(mark)
            // Another removal landed while the row was fetched: fetch again.
            if (removedSince(mark)) refreshContinueWatching()
        }
    }

    // ── Optimistic continue-watching prune ──

    // Strip `item` from the Continue row right away and stamp the removal so
    // loads already in flight re-apply it.
    internal fun noteContinueRemoval(item: ContentItem) {
        // Pre-increment: stamps start at 1, so any bookmark taken before this removal is strictly
        // lower and removedSince sees it.
        val seq = ++removalCount
        continueRemovals = (continueRemovals
            .filterNot { it.second.sameTile(item) } + (seq to item)).takeLast(50)
        content = content?.withoutContinueTile(item)
    }

    // Drops the stamp so later loads stop subtracting the tile.
    internal fun forgetContinueRemoval(item: ContentItem) {
        continueRemovals = continueRemovals.filterNot { it.second.sameTile(item) }
    }

    internal fun ContentItem.sameTile(other: ContentItem) = source == other.source && id == other.id

    private fun removedSince(mark: Long) = continueRemovals.any { it.first > mark }

    // Re-apply captured removals after an await — the fetch may predate
    // server-side cleanup of the item.
    private fun HomeContent.withoutRemovalsAfter(mark: Long): HomeContent {
        // Example: stamps 3, 4, 5 with mark 3 re-apply only the removals stamped 4 and 5.
        val captured = continueRemovals.filter { it.first > mark }.map { it.second }.asSequence()
        // Pending removals are subtracted whatever their stamp, until the server call settles.
        return (captured + pendingContinueRemovals.asSequence())
            .fold(this) { row, item -> row.withoutContinueTile(item) }
    }

    fun refreshRecentlyViewed(restart: Boolean = false) {
        // Without restart an active pull is left running; with restart it is cancelled and
        // replaced.
        if (!restart && embyPull?.isActive == true) return
        embyPull?.cancel()
        embyPull = viewModelScope.launch {
            // Waits for the first revision read so the pull is attributed to the right account.
            revisionKnown.await()
            val rev = activeRev
            val played = runCatching { graph.sources.embyRecentlyPlayed() }
                .getOrElse { if (it is CancellationException) throw it; null } ?: return@launch
            if (activeRev != rev) return@launch
            embyViewed = played
            rebuildRecentlyViewed()
        }
    }

    // Stamps each rebuild so only the most recently started one publishes.
    private var rebuildSeq = 0L

    internal suspend fun rebuildRecentlyViewed() {
        val seq = ++rebuildSeq
        val xtreamAccounts = runCatching { graph.accounts.currentXtreamAccounts() }
            .getOrElse { if (it is CancellationException) throw it; emptyList() }
        val cloudAccounts = runCatching { graph.accounts.currentCloudTvAccounts() }
            .getOrElse { if (it is CancellationException) throw it; emptyList() }
        val accountKeys = (xtreamAccounts.map { it.key } + cloudAccounts.map { it.key }).toSet()
        val local = localViewed
        val titles = runCatching { graph.sources.visibleViewedTitles(local.titles) }
            .getOrElse { if (it is CancellationException) throw it; emptyList() }
        val clearedAt = runCatching { graph.viewHistory.embyClearedAt.first() }
            .getOrElse { if (it is CancellationException) throw it; 0L }
        val emby = embyViewed.filter { playedSinceClear(it.at, clearedAt) }
        if (seq != rebuildSeq) return
        recentlyViewed = mergeRecentlyViewed(
            local.channels,
            titles,
            emby,
            xtreamAccounts,
            accountKeys,
            local.hidden,
            local.hiddenCategories,
        )
    }

    fun recentlyViewedLabel(item: ContentItem): String? {
        // Matches by item equality, not just source and id, so a changed item gets no label.
        val viewed = recentlyViewed.firstOrNull { it.item == item } ?: return null
        return listOfNotNull(
            item.subtitle?.takeUnless { it.isBlank() },
            viewedLabel(viewed.at, labelNow),
        ).joinToString(" \u00b7 ").takeUnless { it.isBlank() }
    }

    fun remove(item: ContentItem, inContinue: Boolean) {
        // Items with no removal kind are left as they are.
        val removal = homeRemovalFor(item, inContinue) ?: return
        // Captured before the prune so the first matching server entry can be restored if the
        // server keeps it.
        val embyMatch = embyViewed.filter { it.item.sameTile(item) }.take(1)
        // The original position is captured before pruning; -1 when the tile is absent, and then
        // it is not reinserted.
        val continueIndex = content?.rows?.firstOrNull { it.key == "continue" }?.items
            ?.indexOfFirst { it.source == item.source && it.id == item.id } ?: -1
        if (inContinue) {
            // Recorded as pending before the optimistic prune, so any content published while the
            // server call runs also leaves the tile out.
            pendingContinueRemovals = pendingContinueRemovals + item
            noteContinueRemoval(item)
        } else {
            if (removal is HomeRemoval.EmbyPlayed) {
                embyViewed = embyViewed.filterNot { it.item.sameTile(item) }
            }
            recentlyViewed = recentlyViewed.filter { it.item != item }
        }
        val rev = activeRev
        // runRemoval sends the removal to its store or server and reconciles the optimistic
        // prune with the outcome.
        viewModelScope.launch {
            runRemoval(inContinue, rev, item, continueIndex, removal, embyMatch)
        }
    }

    fun play(item: ContentItem, nav: NavController) {
        viewModelScope.launch {
            val playback = graph.sources.playbackFor(item) ?: return@launch
            // The request holds a single entry, starting at index 0.
            graph.playbackGateway.pending = PlaybackRequest(listOf(playback), 0)
            nav.navigate("player")
        }
    }
}
