package com.solrivia.app.ui.library

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavController
import androidx.paging.LoadState
import androidx.paging.LoadStates
import androidx.paging.PagingData
import androidx.paging.cachedIn
import com.solrivia.app.AppGraph
import com.solrivia.app.core.Outcome
import com.solrivia.app.core.outcomeOf
import com.solrivia.app.data.catalog.ContentItem
import com.solrivia.app.data.catalog.PlaybackRequest
import com.solrivia.app.data.catalog.db.LibraryQuery
import com.solrivia.app.data.categories.CategoryNames
import com.solrivia.app.data.emby.EmbyItemsPage
import com.solrivia.app.data.parental.CategoryRef
import com.solrivia.app.data.parental.LibraryHides
import java.util.Calendar
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.launch

/**
 * Powers [LibraryScreen] for the Emby and Xtream library kinds.
 *
 * Emby grids are paged by [EMBY_PAGE]: the first page loads when the grid opens,
 * the next page is fetched as the user scrolls to the end (see [loadMore]).
 * Xtream grids are read through [xtItems].
 */
@OptIn(ExperimentalCoroutinesApi::class)
class LibraryViewModel(
    internal val graph: AppGraph,
    /** emby_movies | emby_series | embylib | embycollection | xc_vod | xc_series */
    private val kind: String,
    internal val refId: String?,
) : ViewModel() {

    var items by mutableStateOf<List<ContentItem>>(emptyList()); private set
    /**
     * True from the start so the first frame shows progress rather than an empty grid.
     */
    var loading by mutableStateOf(true); private set
    /** First-page fetch failed (`loading` is false, `items` empty) — shown as the error/retry state. */
    var error by mutableStateOf<String?>(null); private set
    /** A later page (scrolling) failed — sets a retryable footer, does NOT wipe the already-loaded grid. */
    var pageError by mutableStateOf(false); private set
    /** A next page is being fetched (drives the bottom progress row). */
    var loadingMore by mutableStateOf(false); private set

    var title by mutableStateOf("Library"); internal set
    /** Sidebar rail entries. Empty = no rail shown. */
    var rail by mutableStateOf<List<RailEntry>>(emptyList()); internal set
    /** Selected rail id (null = the leading "All" entry). */
    var selectedRailId by mutableStateOf<String?>(null); private set

    // ── Library filter bar ──
    /** The no-op filter for THIS section — the baseline [filterIsDefault] compares against. */
    private val defaultFilter: LibraryFilter = defaultLibraryFilter(kind)
    var filter by mutableStateOf(defaultFilter); private set
    /** True when no filter / non-default sort is applied (so the toolbar shows "Filter"). */
    val filterIsDefault: Boolean get() = filter == defaultFilter
    /** Genre choices offered by the filter sheet. */
    var genreOptions by mutableStateOf<List<String>>(emptyList()); internal set

    // ── Collections: a synthetic top-level "Collections" entry on the movies rail
    // opens a paged Emby collections grid.
    /** selectedRailId sentinel → show the collections grid in place of the normal items list. */
    val collectionsList: Boolean get() = selectedRailId == COLLECTIONS_RAIL_ID
    /** The collections grid sorts by name ascending; only a descending NAME sort flips it. */
    val collectionsDescending: Boolean get() = filter.sortBy == LibrarySort.NAME && filter.sortDescending
    /** Per-user Watched control — Emby kinds only. */
    val supportsWatched: Boolean get() = isEmby()

    // ── Xtream MOVIES (VOD) / SERIES: browsed through [XtreamLibrarySource]. ──
    val isXtream = kind == "xc_vod" || kind == "xc_series"
    /**
     * Null until an Xtream account is found. publishXtQuery and loadXtCatalog do nothing before
     * then.
     */
    private var xtSource: XtreamLibrarySource? = null
    /** One grid query; [gen] is bumped on every publish so each emit restarts the grid. */
    internal data class XtQueryKey(val src: XtreamLibrarySource, val q: LibraryQuery, val gen: Int)
    private var xtQueryGen = 0
    /** Which category the genre options follow (set by [selectRail]). */
    private val xtRailSel = MutableStateFlow<String?>(null)
    /** The current grid query, re-published whenever a query input (filter / selected
     *  rail / hides) changes; null until the source is bound. */
    private val xtQuery = MutableStateFlow<XtQueryKey?>(null)

    /** The Xtream grid: a fresh pager for every published query, cached in [viewModelScope]. */
    val xtItems: Flow<PagingData<ContentItem>> = xtQuery.filterNotNull()
        .flatMapLatest { key -> key.src.pager(key.q) }
        .cachedIn(viewModelScope)

    // ── Sectioned rail: the account's categories, filtered against this account's
    // Settings > Parental > Library hides. The FULL rail is kept in xtFullRail so
    // un-hiding a category restores it. ──
    var xtCatalog by mutableStateOf(XtCatalogState.LOADING); private set
    var xtCatalogError by mutableStateOf<String?>(null); private set
    /** True while a manual [retryXtCatalog] re-attempts a failed ingest — the screen
     *  shows a spinner on the retry button meanwhile. */
    var xtRetrying by mutableStateOf(false); private set
    internal var xtHidden: List<String> = emptyList()
    internal var xtFullRail: List<RailEntry> = emptyList()
    /** This account's category name overrides, applied to the SIDEBAR rail. */
    internal var xtNames: CategoryNames = CategoryNames()
    private val xtNameKind: String = if (kind == "xc_vod") "vod" else "series"

    /** This account's SIDEBAR rail: hidden categories removed, display names applied. */
    internal fun shownXtRail(): List<RailEntry> {
        // Without an account id, name lookups use an empty id.
        val aid = refId ?: ""
        return xtFullRail
            .filter { it.id !in xtHidden }
            .map { c -> c.copy(name = xtNames.display(aid, xtNameKind, c.id, c.name)) }
    }

    /** The provider's ORIGINAL name for a category, but only when it has been renamed —
     *  drives the per-category "restore" control. Null if not renamed. */
    fun railProviderName(categoryId: String): String? {
        val aid = refId
        // custom() is non-null only for a renamed category. The original name is null when the
        // category is not in the full rail.
        xtNames.custom(aid ?: "", xtNameKind, categoryId) ?: return null
        return xtFullRail.firstOrNull { it.id == categoryId }?.name
    }

    /** Rename (or reset) a category. The provider's original name is passed along. */
    fun renameCategory(categoryId: String, name: String?) {
        // Without an account id, renaming does nothing.
        val aid = refId ?: return
        if (!isXtream || categoryId.isBlank()) return
        val orig = xtFullRail.firstOrNull { it.id == categoryId }?.name
        viewModelScope.launch { graph.categoryNames.rename(aid, xtNameKind, categoryId, name.orEmpty(), orig) }
    }
    /** Observe the name overrides; the sidebar re-renders on every change. */
    private fun observeXtNames() {
        viewModelScope.launch {
            graph.categoryNames.followed.collect { names ->
                xtNames = names
                rail = shownXtRail()
            }
        }
    }

    /** "All x" label for the reserved first rail entry. */
    val allLabel: String = allRailLabel(kind)

    // ── Year filter presets are capped two years past now ──
    private val yearCap = Calendar.getInstance().get(Calendar.YEAR) + 2

    /** Emby library id and item types for the `embylib` kind. */
    internal var embyLibraryId: String? = null
    internal var embyIncludeTypes: String = "Movie,Series"

    /** Emby paging counters. */
    private var embyStartIndex = 0
    /**
     * Starts at Int.MAX_VALUE so the end checks cannot fire before the first page has reported the
     * real total.
     */
    private var embyTotal = Int.MAX_VALUE
    private var endReached = false

    private var loadJob: Job? = null
    private var moreJob: Job? = null
    private var xtLoadJob: Job? = null

    init {
        viewModelScope.launch {
            when (kind) {
                "embycollection" -> {
                    // A single collection rendered as one grid (no rail).
                    val n = outcomeOf { graph.emby.item(refId ?: throw IllegalStateException("Missing collection id")) }
                    // A failed item lookup only keeps the default title, and the grid is still
                    // loaded.
                    if (n is Outcome.Ok && n.value.name.isNotBlank()) title = n.value.name
                    selectRail(null)
                }
                "embylib" -> when (val r = outcomeOf { setupResult() }) {
                    is Outcome.Ok -> selectRail(null)
                    is Outcome.Err -> { error = r.message; loading = false }
                }
                "xc_vod", "xc_series" -> {
                    val id = refId.orEmpty()
                    val acct = graph.accounts.findXtream(id)
                    // READY suppresses the catalog loading state so only the account error is
                    // shown.
                    if (acct == null) { error = "TV account not found (signed out?)"; loading = false; xtCatalog = XtCatalogState.READY; return@launch }
                    title = (if (kind == "xc_vod") "Movies · " else "Series · ") + acct.displayName
                    val src = XtreamLibrarySource(graph.xtreamCatalog, acct, isVod = kind == "xc_vod")
                    xtSource = src
                    // The Xtream grid reports its own progress through paging load states, so the
                    // shared loading flag is cleared at once.
                    loading = false
                    // Read this account's HIDES once before the first query.
                    val hides = outcomeOf { graph.parental.libraryHides.first() }
                    xtHidden = (if (hides is Outcome.Ok) hides.value?.let { hiddenFor(it) } else null).orEmpty()
                    // The first query goes out with the hides already applied, before the
                    // observers start re-publishing.
                    publishXtQuery()
                    observeXtRail(src)
                    observeXtHides()
                    observeXtNames()  // re-render the sidebar on rename / restore changes
                    loadXtCatalog()
                }
                else -> {
                    // emby_movies | emby_series
                    title = if (kind == "emby_movies") "Movies (Emby)" else "Series (Emby)"
                    // Only the movies kind gets the Collections entry. Series start with no rail.
                    if (kind == "emby_movies") rail = listOf(RailEntry(COLLECTIONS_RAIL_ID, "▦ Collections"))
                    selectRail(null)
                }
            }
        }
    }

    /** Pick a rail entry and (re)load the grid. */
    fun selectRail(railId: String?) {
        selectedRailId = railId
        if (isXtream) {
            // Publish the new query first, then bind the rail for genre options.
            publishXtQuery()
            xtRailSel.value = railId
        } else reloadGrid()
    }
    /** Every kind supports the filter bar. */
    val supportsFilters: Boolean get() = true
    /** Apply a new filter (or reset to default): Emby re-fetches the grid, Xtream
     *  re-publishes its query. */
    fun applyFilter(newFilter: LibraryFilter) {
        // Re-applying an equal filter triggers no reload or re-publish.
        if (newFilter == filter) return
        filter = newFilter
        if (isXtream) publishXtQuery() else reloadGrid()
    }
    fun clearFilter() = applyFilter(defaultFilter)

    /** Emit the source's CURRENT query (selected category + filter bar) with the
     *  hidden categories excluded, under a fresh generation. */
    internal fun publishXtQuery() {
        val src = xtSource ?: return
        val q = src.query(selectedRailId, filter, yearCap).copy(hiddenCategoryIds = xtHidden)
        // The bumped generation makes every key unequal to the previous one, so the StateFlow
        // emits even when source and query are unchanged, and flatMapLatest builds a fresh pager.
        xtQuery.value = XtQueryKey(src, q, ++xtQueryGen)
    }

    /** This account's hidden category ids for the section. */
    internal fun hiddenFor(hides: LibraryHides): List<String> {
        val id = refId.orEmpty()
        return if (kind == "xc_vod") hides.vodIds(id) else hides.seriesIds(id)
    }

    /** Live this-account hides — re-filter the sidebar and re-publish the grid query
     *  when they change. Retries with backoff instead of dying on a transient read fault. */
    private fun observeXtHides() {
        viewModelScope.launch {
            graph.parental.libraryHides
                .retryWhen { _, attempt ->
                    delay(minOf(30_000L, 1_000L shl minOf(attempt.toInt(), 5)))
                    true
                }
                .collect { hides ->
                    xtHidden = hiddenFor(hides)
                    rail = shownXtRail()
                    publishXtQuery()
                }
        }
    }

    /** Hide a category from the sidebar (Settings > Parental > Library), keyed by the
     *  provider's category id; blank → no-op. */
    fun hideCategory(categoryId: String) {
        val acct = refId ?: return
        if (!isXtream || categoryId.isBlank()) return
        viewModelScope.launch {
            graph.parental.setLibraryCategoryHidden(kind == "xc_vod", CategoryRef(acct, categoryId), true)
        }
    }

    /** Re-run the catalog load, also retrying previously failed parts. Ignored while a
     *  retry is already running. */
    fun retryXtCatalog() {
        // A second tap while a retry is running is ignored.
        if (xtRetrying) return
        loadXtCatalog(retryFailed = true)
    }

    private fun loadXtCatalog(retryFailed: Boolean = false) {
        val src = xtSource ?: return
        // Cancelling the previous job means only one load writes xtCatalog at a time.
        xtLoadJob?.cancel()  // a second entry (manual retry) must not race the first
        xtLoadJob = viewModelScope.launch {
            // Only a live account gets a catalog state; a removed one clears the screen.
            if (!accountStillThere()) { accountGone(); return@launch }
            val hadCached = src.isIngested()
            if (hadCached) {
                xtCatalog = XtCatalogState.READY
                // A cached catalog shows READY at once, and load() then refreshes it behind the
                // visible grid.
                src.ensureRail()
            } else if (xtCatalog == XtCatalogState.FAILED) xtRetrying = true else xtCatalog = XtCatalogState.LOADING
            val ready = try {
                when (val out = src.load(retryFailed)) {
                    XtreamLibrarySource.Load.Ready -> {
                        // A first load re-publishes so the grid reads the ingested catalog.
                        if (!hadCached) publishXtQuery()
                        xtCatalog = XtCatalogState.READY; xtCatalogError = null
                        true
                    }
                    is XtreamLibrarySource.Load.Failed -> if (accountStillThere()) {
                        xtCatalog = XtCatalogState.FAILED; xtCatalogError = out.message
                        false
                    } else {
                        accountGone()
                        return@launch
                    }
                }
            } finally {
                // Runs on success, failure and cancellation alike, so the retry spinner is always
                // cleared.
                xtRetrying = false
            }
            if (!ready) return@launch
            // The load can take long, so the account is checked again before the rail is bound.
            if (!accountStillThere()) { accountGone(); return@launch }
            src.ensureRail()
        }
    }
    /** Whether this screen's Xtream account still exists; a failed lookup counts as gone. */
    private suspend fun accountStillThere(): Boolean {
        // Any lookup error is treated the same as a missing account.
        val out = outcomeOf { graph.accounts.findXtream(refId.orEmpty()) }
        return out is Outcome.Ok && out.value != null
    }

    /**
     * The account vanished (signed out): show the "account not found" error, stop the
     * rail observers and clear the rail and genre options.
     */
    private fun accountGone() {
        error = "TV account not found (signed out?)"
        xtCatalog = XtCatalogState.READY; xtCatalogError = null
        // Stops the rail and genre observers so they cannot refill the cleared rail. The name and
        // hides observers keep running.
        xtObserveJob?.cancel(); xtGenreJob?.cancel()
        xtFullRail = emptyList(); rail = emptyList(); genreOptions = emptyList()
    }

    private var xtObserveJob: Job? = null
    private var xtGenreJob: Job? = null

    /** Keep the sidebar rail live, and (series only) the genre options of the selected
     *  category. */
    private fun observeXtRail(src: XtreamLibrarySource) {
        xtObserveJob?.cancel()
        xtObserveJob = viewModelScope.launch {
            src.railFlow().collect { entries ->
                xtFullRail = entries
                rail = shownXtRail()
            }
        }
        // VOD never starts the genre job, so its genre options stay empty.
        if (src.isVod) return   // movie rail has no genre bar
        xtGenreJob?.cancel()
        xtGenreJob = viewModelScope.launch {
            xtRailSel.flatMapLatest { selected -> src.genresFlow(selected) }
                .catch { emit(emptyList()) }
                .collect { genreOptions = it }
        }
    }

    private fun reloadGrid() {
        val railId = selectedRailId
        loadJob?.cancel(); moreJob?.cancel()   // a filter change also kills any in-flight page
        // The counters reset with the list. Otherwise the next page would continue from the old
        // rail's offset.
        items = emptyList(); embyStartIndex = 0; embyTotal = Int.MAX_VALUE; endReached = false; pageError = false
        loadJob = viewModelScope.launch {
            loading = true; error = null
            val out = outcomeOf { loadFirstPage(railId) }
            // Drop a stale load (the user switched rail/collection while in flight).
            if (railId != selectedRailId) return@launch
            when (out) {
                is Outcome.Ok -> items = out.value
                is Outcome.Err -> { error = out.message; items = emptyList() }
            }
            loading = false
        }
    }

    // Fetch the next page unless a load is running or the end is reached.
    // userInitiated = a tap on Retry; after a failed page, automatic calls pause
    // until that retry.
    fun loadMore(userInitiated: Boolean = false) {
        // Xtream paging is handled by the pager behind xtItems.
        if (isXtream) return
        // Only one page fetch runs at a time, and none runs while the first page is loading or
        // after the end.
        if (loading || loadingMore || endReached) return
        // After a failed page, scroll-triggered calls do nothing until a Retry tap passes
        // userInitiated = true.
        if (pageError && !userInitiated) return
        val railId = selectedRailId
        moreJob = viewModelScope.launch {
            loadingMore = true
            try {
                when (val out = outcomeOf { loadNextPage(railId) }) {
                    is Outcome.Ok -> if (railId == selectedRailId) { items = items + out.value; pageError = false }
                    is Outcome.Err -> if (railId == selectedRailId) pageError = true  // keep items; show retry footer
                }
            } finally {
                loadingMore = false
            }
        }
    }

    /** First page (offset 0) — seeds the paging counters. */
    internal suspend fun loadFirstPage(railId: String?): List<ContentItem> {
        val page = embyPageFor(0, railId)
        embyTotal = page.totalRecordCount
        embyStartIndex = page.items.size
        // With a total of 250 and pages of 100, the first page leaves the start index at 100.
        // Later pages move it to 200 and then 250, where the end is reached. An empty first page
        // also ends paging, whatever total the server reported.
        if (embyStartIndex >= embyTotal || page.items.isEmpty()) endReached = true
        return page.items.mapNotNull { graph.sources.embyContentSource().toContentItem(it) }
    }

    /** Next page (offset = loaded so far) for subsequent scroll-triggered loads. */
    internal suspend fun loadNextPage(railId: String?): List<ContentItem> {
        if (embyStartIndex >= embyTotal) { endReached = true; return emptyList() }
        val page = embyPageFor(embyStartIndex, railId)
        embyStartIndex += page.items.size
        // An empty page ends paging even when the reported total is higher, so a short server
        // count cannot cause endless fetches.
        if (page.items.isEmpty() || embyStartIndex >= embyTotal) endReached = true
        return page.items.mapNotNull { graph.sources.embyContentSource().toContentItem(it) }
    }

    /** One page for the grid: the collections list when that rail entry is selected,
     *  otherwise this kind's items. */
    private suspend fun embyPageFor(startIndex: Int, railId: String?): EmbyItemsPage {
        if (railId == COLLECTIONS_RAIL_ID) {
            // The collections view applies none of the filter bar except the descending-name sort.
            return graph.emby.collections(startIndex, EMBY_PAGE, collectionsDescending)
        }
        return embyPage(startIndex, railId)
    }
    /** One page of this kind's items from the Emby server, with the filter bar applied. */
    private suspend fun embyPage(startIndex: Int, railId: String?): EmbyItemsPage {
        val f = filter.toEmby()
        return when (kind) {
            "emby_series" -> graph.emby.seriesList(startIndex, EMBY_PAGE, f)
            "embylib" -> {
                val lib = embyLibraryId ?: throw IllegalStateException("Missing library id")
                graph.emby.itemsIn(lib, embyIncludeTypes, startIndex, EMBY_PAGE, railId, f)
            }
            // Collection: its movies + series.
            "embycollection" -> graph.emby.itemsIn(refId ?: throw IllegalStateException("Missing collection id"), "Movie,Series", startIndex, EMBY_PAGE, filter = f)
            else -> graph.emby.movies(startIndex, EMBY_PAGE, f)
        }
    }

    fun play(item: ContentItem, nav: NavController) {
        viewModelScope.launch {
            // When no playback is resolved for the item, nothing is queued and no navigation
            // happens.
            val p = graph.sources.playbackFor(item) ?: return@launch
            // A single-entry queue starting at index 0.
            graph.playbackGateway.pending = PlaybackRequest(listOf(p), 0)
            nav.navigate("player")
        }
    }

    /** The Emby kinds (these support the per-user Watched control). */
    private fun isEmby() = kind == "embylib" || kind == "emby_movies" || kind == "emby_series" || kind == "embycollection"

    companion object {
        private const val EMBY_PAGE = 100
        /** Sidebar entry id that swaps the grid for the paged collections view. */
        private const val COLLECTIONS_RAIL_ID = "__collections__"
        /** Load states reporting a refresh in flight. */
        internal val REFRESHING = LoadStates(LoadState.Loading, LoadState.NotLoading(false), LoadState.NotLoading(false))
    }
}
