package com.solrivia.app.data.catalog

import com.solrivia.app.core.Outcome
import com.solrivia.app.core.outcomeOf
import com.solrivia.app.data.accounts.AccountsStore
import com.solrivia.app.data.accounts.XtreamAccount
import com.solrivia.app.data.catalog.db.XtreamCatalogRepository
import com.solrivia.app.data.emby.EmbyClient
import com.solrivia.app.data.history.ViewedTitle
import com.solrivia.app.data.parental.LibraryHides
import com.solrivia.app.data.resume.ResumeEntry
import com.solrivia.app.data.resume.ResumeStore
import com.solrivia.app.data.xtream.XtreamClient
import com.solrivia.app.playback.engine.VodEngineKeys
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Assembles the source adapters from the current credentials. Home = a "Continue watching"
 * row + per-Xtream-account "recently added" rows (read from the local catalog) + the Emby
 * rows and libraries; search reads the local Xtream catalogs and queries Emby.
 */
class SourcesRegistry(
    internal val xtream: XtreamClient,
    internal val emby: EmbyClient,
    internal val accounts: AccountsStore,
    private val resume: ResumeStore,
    internal val catalog: XtreamCatalogRepository,
    // Does the Xtream panel of this account offer catchup? Injectable so it can be
    // replaced in tests.
    internal val hasArchive: suspend (String) -> Boolean = { false },
    // When "Continue watching" was last cleared; handed to the Emby history fetches.
    private val embyClearedAt: suspend () -> Long = { 0L },
    // Per-library hidden-title rules. Re-read on every home + search so a new hide lands
    // on the very next refresh.
    private val libraryHides: suspend () -> LibraryHides = { LibraryHides() },
) {
    // One EmbySource, shared by home, search and playback and handed out by embyContentSource().
    internal val embySource = EmbySource(emby)

    /** Stamp `hasCatchup` on Xtream sections with channels (probe each account once). */
    suspend fun withCatchupFlags(content: HomeContent): HomeContent {
        val updated = content.xtreamSections.map { section ->
            // A failed probe keeps the flag the section already had.
            val has = if (section.hasLive) {
                val r = outcomeOf { hasArchive(section.accountKey) }
                when (r) {
                    is Outcome.Ok -> r.value
                    is Outcome.Err -> section.hasCatchup
                }
            } else false
            // Unchanged sections keep their instance, so the list comparison below can return the
            // input as-is.
            if (has == section.hasCatchup) section else section.copy(hasCatchup = has)
        }
        // No flag moved means the same HomeContent object comes back.
        return if (updated == content.xtreamSections) content else content.copy(xtreamSections = updated)
    }

    /**
     * Assemble the home layout. The Emby views fetch and the remote Continue-watching fetch
     * are time-boxed, and the Emby rows are only fetched once the views answered, so a slow
     * Emby leaves its rows empty rather than stalling the whole home.
     */
    suspend fun homeContent(): HomeContent = coroutineScope {
        val rows = mutableListOf<ContentRow>()
        val errors = mutableListOf<String>()
        val accts = accounts.currentXtreamAccounts()
        val embyOn = accounts.currentEmby() != null
        val multi = accts.size > 1

        val cloudSections = accounts.currentCloudTvAccounts().map { c ->
            val creds = c.userId.isNotBlank() && c.password.isNotBlank()
            // A blank user id or password sets both flags false.
            CloudTvSection(c.key, c.displayName, creds, creds)
        }
        // Per-library hidden-title rules — fetched once per refresh, applied to every
        // Xtream account this pass (edits land on the next refresh).
        val hides = hides()
        // Per account: the catalog read and the channel probe, in parallel.
        val xtSessions = accts.map {
            // Account, catalog read and local channel-category read. Both reads start at once,
            // ahead of the Emby wait.
            Triple(
                it,
                async { outcomeOf { homeCatalog(it, hides) } },
                async { outcomeOf { catalog.db.liveDao().categories(it.key) } },
            )
        }
        // The views call is capped at 8 s; a timeout yields null, which, like an Err, leaves Emby
        // unreachable for this refresh. The Xtream jobs above are already running while this
        // waits.
        val embyViews = if (embyOn) withTimeoutOrNull(8000L) { viewsResult() } else null
        // Only an answered views call counts as reachable. Emby rows and remote resume entries are
        // skipped otherwise, and completeness drops without an error line.
        val embyReachable = embyViews is Outcome.Ok
        val continueJob = async { continueWatchingRow(embyOn && embyReachable) }
        val embyItemsJob = if (embyOn && embyReachable) async { embyDeferred() } else null

        // Row order: Continue watching, then Emby rows, then each Xtream account's rows.
        continueJob.await()?.let { rows += it }

        val embyRowsR = embyItemsJob?.await()
        when (embyRowsR) {
            is Outcome.Ok -> rows += embyRowsR.value
            is Outcome.Err -> errors += "Emby: ${embyRowsR.message}"
            null -> {}
        }

        var anyPartial = false
        // Awaited in account order. This map also fills rows, errors and anyPartial as a side
        // effect.
        val xtSections = xtSessions.map { (acc, sess, liveJob) ->
            val (hasMovies, hasTv) = when (val r = sess.await()) {
                is Outcome.Ok -> {
                    val home = r.value
                    val movies = home.latestVod.map { v ->
                        ContentItem(SourceKind.XTREAM_VOD, v.streamId.toString(), v.name, "Movie",
                            v.icon.takeIf { it.isNotBlank() }, containerExt = v.containerExt, sourceAccountId = acc.key)
                    }
                    if (movies.isNotEmpty()) {
                        // With more than one account, titles carry the account name to tell rows
                        // apart.
                        val vodTitle = if (multi) "Recently added · ${acc.displayName}" else "Recently added movies (TV)"
                        rows += ContentRow(vodTitle, movies, "xcvod:${acc.key}")
                    }
                    val shows = home.latestSeries.map { s ->
                        ContentItem(SourceKind.XTREAM_SERIES, s.seriesId.toString(), s.name, "Series",
                            s.cover.takeIf { it.isNotBlank() }, sourceAccountId = acc.key)
                    }
                    if (shows.isNotEmpty()) {
                        val tvTitle = if (multi) "Recently added TV · ${acc.displayName}" else "Recently added TV (TV)"
                        rows += ContentRow(tvTitle, shows, "xcseries:${acc.key}")
                    }
                    if (!home.status.complete) {
                        home.status.errorMsg?.let { errors += "TV ${acc.displayName}: $it" }
                        anyPartial = true
                    }
                    // A shelf is only dropped when its part of the catalog read fine and is empty.
                    Pair(
                        home.hasVodRows || !home.status.vodOk,
                        home.hasSeriesRows || !home.status.seriesOk,
                    )
                }
                is Outcome.Err -> {
                    errors += "TV ${acc.displayName}: ${r.message}"
                    anyPartial = true
                    // Nothing read from the catalog, so no shelf proof: stay optimistic.
                    Pair(true, true)
                }
            }
            // Only a confirmed-empty channel list hides the TV shelf; a failed probe keeps it.
            val hasLive = when (val p = liveJob.await()) {
                is Outcome.Ok -> if (p.value.isNotEmpty()) true else {
                    val s = outcomeOf { xtream.liveCategories(acc) }
                    when (s) {
                        is Outcome.Ok -> s.value.isNotEmpty()
                        is Outcome.Err -> {
                            anyPartial = true
                            true
                        }
                    }
                }
                is Outcome.Err -> {
                    anyPartial = true
                    true
                }
            }
            // Unlike withCatchupFlags, a failed probe here means no catchup, since there is no
            // earlier flag to keep.
            val hasCatchup = if (hasLive) {
                val c = outcomeOf { hasArchive(acc.key) }
                c is Outcome.Ok && c.value
            } else false
            XtreamSection(acc.key, acc.displayName, hasLive, hasMovies, hasTv, hasCatchup)
        }
        // Views without a collection type are kept alongside these four.
        val embyTypes = setOf("movies", "tvshows", "homevideos", "mixed")
        val embyLibs = when (val ev = embyViews) {
            is Outcome.Ok -> ev.value
                .filter { it.collectionType == null || it.collectionType in embyTypes }
                .map { EmbyLibrary(it.id, it.name, it.collectionType) }
            else -> emptyList()
        }
        // Complete only with no error lines, no partial Xtream read or probe, and Emby either not
        // configured or reachable.
        HomeContent(rows, errors, xtSections, cloudSections, embyOn, embyLibs, complete = errors.isEmpty() && !anyPartial && (!embyOn || embyReachable))
    }

    // Rebuilds a local resume entry as a Continue-watching item when its key belongs to one of
    // the Xtream accounts; the container comes from the entry, else from the end of its URL.
    private fun rebuildLocalResume(e: ResumeEntry, accts: List<XtreamAccount>): ContentItem? {
        for (a in accts) {
            for (scope in listOf("vod", "ep")) {
                // Key layout is "xc:<scope>:<base>:<username>:<id>". The whole prefix is matched,
                // so colons inside base (a port, for example) don't break the split.
                val base = "xc:${scope}:${a.base}:${a.username}:"
                if (!e.key.startsWith(base)) continue
                // A non-numeric tail is not an error; the next scope or account is tried. No match
                // at all returns null.
                val streamId = e.key.removePrefix(base).toIntOrNull() ?: continue
                // ".mkv" gives "mkv". Without a stored container, ".../123.mp4" gives "mp4". A URL
                // with no dot gives "".
                val ext = e.containerExt.trim().trimStart('.').ifBlank { e.url.substringAfterLast('.', "").take(5) }
                val url = if (scope == "vod") xtream.vodUrl(a, streamId, ext) else xtream.episodeUrl(a, streamId, ext)
                // Watched fraction, only when the duration is known.
                val progress = if (e.durationMs > 0) (e.positionMs.toFloat() / e.durationMs).coerceIn(0f, 1f) else null
                // Movies and episodes both come back as XTREAM_VOD, with the full resume key as id
                // and the stream URL as payload, so playbackFor takes its direct-URL path.
                return ContentItem(
                    SourceKind.XTREAM_VOD, e.key, e.title, "Resume", e.imageUrl, progress,
                    containerExt = ext, durationMs = e.durationMs, resumeMs = e.positionMs,
                    payload = url, sourceAccountId = a.key,
                )
            }
        }
        return null
    }

    // Local resume entries (up to 9) first, then the remote Emby ones (up to 6).
    internal suspend fun continueWatchingRow(embyConfigured: Boolean): ContentRow? {
        val accts = accounts.currentXtreamAccounts()
        // Hidden titles are removed before the cap below, so they never take one of the 9 local
        // slots.
        val local = withoutHiddenResume(resume.current().mapNotNull { rebuildLocalResume(it, accts) }, accts)
        val remote = if (embyConfigured) {
            val cleared = clearedAt()
            withTimeoutOrNull(8000L) { continueWatchingRemote(cleared) } ?: emptyList()
        } else emptyList()
        // At most 9 local plus 6 remote, 15 in all, with local entries always first.
        val items = (local.take(9) + remote.take(6)).take(15)
        return if (items.isNotEmpty()) ContentRow("Continue watching", items, "continue") else null
    }

    /** Resolve an item to something the player can open; null when it can't be played. */
    suspend fun playbackFor(item: ContentItem): PlaybackItem? {
        // A local resume item already carries its stream URL.
        val url = item.payload?.takeIf { it.startsWith("http") }
        // Only a local resume item has an http payload. Its engine key is derived from the resume
        // key, and it is left null when the account is gone.
        if (url != null && item.source == SourceKind.XTREAM_VOD) {
            val account = item.sourceAccountId?.let { accounts.findXtream(it) }
            return PlaybackItem(
                url, item.title, PlaybackKind.VOD, item.resumeMs ?: 0L, item.imageUrl, item.durationMs, item.id,
                containerExt = item.containerExt,
                engineKey = account?.let { VodEngineKeys.fromXtreamResumeKey(it.key, item.id) },
            )
        }
        return when (item.source) {
            SourceKind.XTREAM_VOD -> {
                // A missing account, an unknown account or a non-numeric id all make the item
                // unplayable.
                val accountId = item.sourceAccountId ?: return null
                val account = accounts.findXtream(accountId) ?: return null
                val streamId = item.id.toIntOrNull() ?: return null
                // A catalog movie starts at 0 with unknown duration, and is keyed by the account's
                // resume key so its progress can be saved.
                PlaybackItem(
                    xtream.vodUrl(account, streamId, item.containerExt ?: ""), item.title, PlaybackKind.VOD, 0L,
                    item.imageUrl, null, account.resumeKey("vod", streamId),
                    containerExt = item.containerExt,
                    engineKey = VodEngineKeys.xtreamVod(account.key, streamId),
                )
            }
            SourceKind.EMBY_MOVIE, SourceKind.EMBY_EPISODE -> embySource.playback(item)
            else -> null
        }
    }

    fun embyContentSource(): EmbySource = embySource

    suspend fun invalidateXtreamCatalog() {
        catalog.invalidateAll()
    }

    suspend fun continueWatching(): ContentRow? = continueWatchingRow(accounts.currentEmby() != null)

    // A failing store counts as never cleared.
    private suspend fun clearedAt(): Long {
        // Falling back to 0 means all Emby history counts as after the last clear.
        val r = outcomeOf { embyClearedAt() }
        return when (r) {
            is Outcome.Ok -> r.value
            is Outcome.Err -> 0L
        }
    }

    /** Emby-only watched history; null when Emby doesn't answer in time. */
    suspend fun embyRecentlyPlayed(): List<Viewed>? {
        // Not configured gives an empty list, so null only ever means Emby timed out.
        if (accounts.currentEmby() == null) return emptyList()
        val cleared = clearedAt()
        return withTimeoutOrNull(8000L) { embyRecentlyPlayed(cleared) }
    }

    // "Recently added" rows for an account, read from the local catalog after ensure() has
    // synced it.
    internal suspend fun homeCatalog(acc: XtreamAccount, hides: LibraryHides): HomeCatalog {
        // The sync status is taken first and reported as-is; the reads below see whatever the sync
        // left.
        val status = catalog.ensure(acc)
        val dao = catalog.dao
        val key = acc.key
        // SQL-side hide filter: hidden rows must not take slots within the limit, so the
        // filter comes first, then the limit.
        val hiddenVod = hides.vodIds(key)
        val hiddenShows = hides.seriesIds(key)
        val stamped = dao.latestStampedSeries(key, HOME_ROW_LIMIT, hiddenShows)
        // Falls back to id order only when no show carries a stamp. If hides exist, an unfiltered
        // limit-1 probe tells "hidden away" apart from "never stamped".
        val shelvesErr = when {
            stamped.isNotEmpty() -> false
            hiddenShows.isEmpty() -> true
            // A stamped show EXISTS while the hidden ones are filtered out: keep the
            // stamped row instead of the by-id fallback.
            else -> dao.latestStampedSeries(key, 1, emptyList()).isEmpty()
        }
        val home = HomeCatalog(
            status = status,
            latestVod = dao.latestVod(key, HOME_ROW_LIMIT, hiddenVod),
            latestSeries = if (shelvesErr) dao.latestSeriesById(key, HOME_ROW_LIMIT, hiddenShows) else stamped,
            // Plain existence, unaffected by the hide filter: a library hidden down to zero
            // rows still counts.
            hasVodRows = dao.hasVod(key),
            hasSeriesRows = dao.hasSeries(key),
        )
        return home
    }

    class HomeCatalog(
        val status: XtreamCatalogRepository.Status,
        val latestVod: List<com.solrivia.app.data.catalog.db.VodEntity>,
        val latestSeries: List<com.solrivia.app.data.catalog.db.SeriesEntity>,
        val hasVodRows: Boolean,
        val hasSeriesRows: Boolean,
    )

    // Search for an Xtream account reads the LOCAL catalog (VOD + series).
    internal suspend fun searchXtCatalog(acc: XtreamAccount, terms: List<String>, qLower: String, hides: LibraryHides): List<ContentItem> {
        val dao = catalog.dao
        val key = acc.key
        // SQL-side hide filter: hidden rows don't get to take slots within the limit.
        val vod = dao.searchVod(key, terms, qLower, XT_PER_ACCOUNT_LIMIT, hides.vodIds(acc.key))
        val vodItems = vod.map { v ->
            ContentItem(SourceKind.XTREAM_VOD, v.streamId.toString(), v.name, acc.displayName,
                v.icon.takeIf { it.isNotBlank() }, containerExt = v.containerExt, sourceAccountId = acc.key)
        }
        val series = dao.searchSeries(key, terms, qLower, XT_PER_ACCOUNT_LIMIT, hides.seriesIds(acc.key))
        val seriesItems = series.map { s ->
            ContentItem(SourceKind.XTREAM_SERIES, s.seriesId.toString(), s.name, acc.displayName,
                s.cover.takeIf { it.isNotBlank() }, sourceAccountId = acc.key)
        }
        /**
         * VOD first, then series; each is capped at 40, so up to 80 items per account.
         */
        return vodItems + seriesItems
    }

    /** Search results plus plain error messages for the Search screen's partial-result banner. */
    data class SearchResults(val items: List<ContentItem>, val errors: List<String>)

    /**
     * Search every catalog: Xtream accounts read the local catalog; Emby is queried live.
     */
    suspend fun searchVod(query: String, retryFailed: Boolean = false): SearchResults = coroutineScope {
        val q = query.trim()
        val items = ArrayList<ContentItem>()
        val errors = ArrayList<String>()
        /**
         * A query under 2 characters after trimming returns no items and no errors.
         */
        if (q.length >= MIN_QUERY_LEN) {
            val qLower = q.lowercase()
            // "  the  office " gives ["the", "office"].
            val terms = qLower.split(Regex("\\s+")).filter { it.isNotEmpty() }
            // Hide rules re-read per query, so a new hide applies to the very next search.
            val hides = hides()
            val embyJob = if (accounts.currentEmby() != null) async {
                outcomeOf { embySearchItems(q) }
            } else null
            val xtJobs = accounts.currentXtreamAccounts().map { account ->
                account to async { outcomeOf { searchXtCatalog(account, terms, qLower, hides) } }
            }
            // Awaited in account order so results keep that order. Emby, though started first, is
            // appended last.
            for ((account, job) in xtJobs) {
                when (val r = job.await()) {
                    is Outcome.Ok -> items += r.value
                    is Outcome.Err -> errors += "TV ${account.displayName}: ${r.message}"
                }
            }
            when (val r = embyJob?.await()) {
                is Outcome.Ok -> items += r.value
                is Outcome.Err -> errors += "Emby: ${r.message}"
                null -> {}
            }
        }
        SearchResults(items, errors)
    }

    // Unreadable rules hide nothing.
    internal suspend fun hides(): LibraryHides {
        val r = outcomeOf { libraryHides() }
        return when (r) {
            is Outcome.Ok -> r.value
            is Outcome.Err -> LibraryHides()
        }
    }

    // The asked-for movie and show ids of one account that the hide rules take out
    // (asked ids minus the ones the catalog still shows).
    private suspend fun hiddenTitleIds(
        accountKey: String,
        hides: LibraryHides,
        vodIds: List<Int>,
        seriesIds: List<Int>,
    ): Pair<Set<Int>, Set<Int>> {
        val hv = hides.vodIds(accountKey)
        val hs = hides.seriesIds(accountKey)
        // The catalog is only queried when the account has rules and ids were asked for.
        val hiddenVod: Set<Int> = if (hv.isEmpty() || vodIds.isEmpty()) emptySet() else {
            val asked = vodIds.toSet()
            // A failed lookup leaves shown empty, so every asked id is treated as hidden.
            val r = outcomeOf { catalog.dao.vodIdsShown(accountKey, vodIds, hv) }
            val shown: Set<Int> = if (r is Outcome.Ok) r.value.toSet() else emptySet()
            // Example: asked {1, 2, 3}, shown {1, 3} gives hidden {2}.
            asked - shown
        }
        if (hs.isEmpty() || seriesIds.isEmpty()) return hiddenVod to emptySet()
        val asked = seriesIds.toSet()
        val r = outcomeOf { catalog.dao.seriesIdsShown(accountKey, seriesIds, hs) }
        val shown: Set<Int> = if (r is Outcome.Ok) r.value.toSet() else emptySet()
        return hiddenVod to (asked - shown)
    }

    /** Viewed titles without the hidden ones, most recent first. */
    suspend fun visibleViewedTitles(titles: List<ViewedTitle>): List<ViewedTitle> {
        val hides = hides()
        // With no rules at all the list is returned in its given order, without sorting.
        if (hides.vod.isEmpty() && hides.series.isEmpty()) return titles
        val out = ArrayList<ViewedTitle>()
        for ((key, group) in titles.groupBy { it.accountKey }) {
            // Accounts without rules pass through whole.
            if (!hides.has(key)) {
                out += group
                continue
            }
            val movieIds = group.filter { it.kind == "vod" }.map { it.streamId }
            // Episodes are judged by their series. An episode without a series id is never hidden.
            val showIds = group.mapNotNull { if (it.kind == "ep") it.seriesId else null }
            val (hiddenVod, hiddenSeries) = hiddenTitleIds(key, hides, movieIds, showIds)
            out += group.filterNot {
                (it.kind == "vod" && it.streamId in hiddenVod) || (it.kind == "ep" && it.seriesId in hiddenSeries)
            }
        }
        return out.sortedByDescending { it.viewedAt }
    }

    private suspend fun visibleItems(items: List<ContentItem>, xtAccounts: List<XtreamAccount>, hides: LibraryHides): List<ContentItem> {
        // A movie id from a catalog item or from an Xtream movie resume key.
        fun movieId(item: ContentItem, acc: XtreamAccount): Int? =
            if (item.source != SourceKind.XTREAM_VOD) null else item.id.toIntOrNull() ?: resumeMovieId(item.id, acc)

        fun showId(item: ContentItem): Int? =
            if (item.source == SourceKind.XTREAM_SERIES) item.id.toIntOrNull() else null

        if (hides.vod.isEmpty() && hides.series.isEmpty()) return items
        // Hidden ids are looked up once per account with rules, before filtering, rather than per
        // item.
        val hidden = LinkedHashMap<String, Pair<Set<Int>, Set<Int>>>()
        for (acc in xtAccounts) {
            if (!hides.has(acc.key)) continue
            val mine = items.filter { it.sourceAccountId == acc.key }
            hidden[acc.key] = hiddenTitleIds(acc.key, hides, mine.mapNotNull { movieId(it, acc) }, mine.mapNotNull { showId(it) })
        }
        return items.filter { item ->
            val acc = xtAccounts.firstOrNull { it.key == item.sourceAccountId } ?: return@filter true
            val (hiddenVod, hiddenShows) = hidden[acc.key] ?: return@filter true
            val movie = movieId(item, acc)
            if (movie != null && movie in hiddenVod) return@filter false
            val show = showId(item)
            !(show != null && show in hiddenShows)
        }
    }

    private suspend fun withoutHiddenResume(items: List<ContentItem>, xtAccounts: List<XtreamAccount>): List<ContentItem> =
        visibleItems(items, xtAccounts, hides())

    /** Home content without hidden titles; a row left empty is dropped. */
    suspend fun withoutHiddenTitles(content: HomeContent): HomeContent {
        val hides = hides()
        if (hides.vod.isEmpty() && hides.series.isEmpty()) return content
        val accts = accounts.currentXtreamAccounts()
        val rows = content.rows.mapNotNull { row ->
            val visible = visibleItems(row.items, accts, hides)
            when {
                // An untouched row keeps its instance; a row filtered down to nothing is dropped.
                visible.size == row.items.size -> row
                visible.isEmpty() -> null
                else -> row.copy(items = visible)
            }
        }
        // Returns the input itself when no row changed.
        return if (rows != content.rows) content.copy(rows = rows) else content
    }

    private fun resumeMovieId(key: String, acc: XtreamAccount): Int? {
        // Only movie resume keys match; episode keys ("xc:ep:...") give null.
        val prefix = "xc:vod:${acc.base}:${acc.username}:"
        return if (key.startsWith(prefix)) key.removePrefix(prefix).toIntOrNull() else null
    }

    companion object {
        private const val EMBY_SEARCH_LIMIT = 60
        private const val HOME_ROW_LIMIT = 20
        private const val MIN_QUERY_LEN = 2
        private const val XT_PER_ACCOUNT_LIMIT = 40
    }
}
