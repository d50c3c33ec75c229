package com.solrivia.app.ui.sports

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solrivia.app.AppGraph
import com.solrivia.app.core.getOrNull
import com.solrivia.app.core.outcomeOf
import com.solrivia.app.data.live.LiveSource
import com.solrivia.app.data.sports.SportsChannelMatcher
import com.solrivia.app.data.sports.SportsChannelMatcher.Match
import com.solrivia.app.data.sports.SportsChannelMatcher.Via
import com.solrivia.app.data.sports.SportsDay
import com.solrivia.app.data.sports.SportsEventClassifier
import com.solrivia.app.data.sports.SportsEventClassifier.Sport
import com.solrivia.app.data.sports.SportsGame
import com.solrivia.app.data.xtream.EpgProgram
import com.solrivia.app.data.xtream.XtCategory
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

class SportsViewModel(
    internal val graph: AppGraph,
    internal val accountKey: String,
) : ViewModel() {

    /** The account's live source; null until resolved, or when there is none. */
    private var source: LiveSource? = null
    /** True once the account lookup has finished. */
    private var initialized = false

    /** The loaded day; `null` while loading or while [error] is showing. */
    var day: SportsDay? by mutableStateOf(null); private set
    var error: String? by mutableStateOf(null); private set
    var matches: Map<String, Match> by mutableStateOf(emptyMap()); private set

    /** Selected day offset from today (-1..1). */
    var dayOffset by mutableIntStateOf(0); private set
    /** null = All, else a league code or [SOCCER_ALL]. */
    var league: String? by mutableStateOf(null); private set
    /** LIST = games not yet finished (default), SCORES = the whole day. */
    var layout: Layout by mutableStateOf(Layout.LIST); private set

    /** Events mode: channel groups per sport instead of the feed's games. */
    var showEvents: Boolean by mutableStateOf(false); private set
    /** Selected event sport; null until one is picked. */
    var eventSport: Sport? by mutableStateOf(null); private set
    /** Channel groups found for the event sports. */
    var eventGroups: List<SportsEventClassifier.Group> by mutableStateOf(emptyList()); private set
    var eventsLoading: Boolean by mutableStateOf(false); private set
    var eventsError: String? by mutableStateOf(null); private set

    /** True while a deliberate load is matching channels to the day's games. */
    var matching: Boolean by mutableStateOf(false); private set
    var channelsLoading: Boolean by mutableStateOf(false); private set
    var channelsError: String? by mutableStateOf(null); private set
    var epgChecking: Boolean by mutableStateOf(false); private set

    /** When the visible day was last fetched. */
    var updatedAt: Long by mutableStateOf(0L); private set

    /** Cached server categories (refetched only when stale). */
    private var categories: List<XtCategory> = emptyList()
    private var categoriesAt = 0L
    /**
     * A fetch that returned no categories still counts as loaded, so this flag, not the list,
     * tells a read from no read.
     */
    private var categoriesLoaded = false
    /** Prepared channel sets cached per date, reused across refreshes. */
    private val channelsByDate = HashMap<String, DayChannels>()
    /** Backs off heavy channel work after a failed or incomplete read. */
    private var channelsRetryAt = 0L

    /** Today's date from the feed (base for day navigation); null until known. */
    private var todayDate: String? by mutableStateOf(null)
    private var todayFetchedAt = 0L

    /**
     * Keyed by stream id; null programs mark a failed read.
     */
    internal val epgCache = HashMap<Int, EpgEntry>()

    /** True while the screen is in the foreground. */
    internal var active = false
    /**
     * Bumped by every startLoad; coroutines compare their copy to drop stale results.
     */
    private var generation = 0
    private var loadJob: Job? = null
    private var eventsJob: Job? = null
    private var eventsGen = 0
    private var eventsLoadedAt = 0L
    /**
     * Set when events were requested before the account lookup finished.
     */
    private var eventsPending = false

    init {
        viewModelScope.launch {
            // A failed lookup is treated the same as having no account.
            val s = outcomeOf { graph.activeLiveSource() }.getOrNull()
            source = s
            initialized = true
            if (s == null) {
                error = "TV account not found (signed out?)"
                // Events requested before the lookup finished were waiting on it; with no account
                // they end in an error instead of loading forever.
                if (eventsPending || eventsLoading) {
                    eventsError = "TV account not found (signed out?)"
                    eventsLoading = false
                    eventsPending = false
                }
            } else {
                // Events first, so a pending events request isn't delayed behind the day load.
                if (eventsPending) loadEvents()
                startLoad(0, background = false)
            }
        }
        // Periodic refresh, only while the screen is in the foreground.
        viewModelScope.launch {
            while (isActive) {
                delay(REFRESH_MS)
                // Refreshes only after something has loaded (day != null), so an error screen is
                // never retried by the timer. A running load is never cancelled by a refresh.
                if (active && source != null && day != null && loadJob?.isActive != true) {
                    startLoad(dayOffset, background = true)
                }
                // Events mode: reload the channel groups once the last full
                // read is older than the TTL, or when the last read failed or was incomplete.
                if (active && source != null && showEvents && eventSport != null && eventsJob?.isActive != true &&
                    (eventsLoadedAt == 0L || System.currentTimeMillis() - eventsLoadedAt > TODAY_TTL_MS)
                ) loadEvents()
            }
        }
    }

    /**
     * Loading means neither a day nor an error is set; an error ends the loading state.
     */
    val loading: Boolean get() = day == null && error == null

    fun selectLayout(value: Layout) { layout = value }

    /** Day navigation is offered only once today's date is known. */
    val canSwitchDays: Boolean get() = todayDate != null

    // ---- lifecycle / navigation ----

    /** The screen reports entering/leaving the foreground (not VM clear). */
    fun setActive(value: Boolean) {
        val wasActive = active
        active = value
        // Only on entering the foreground, and only if the data is older than one refresh cycle.
        if (value && !wasActive && source != null && day != null && loadJob?.isActive != true &&
            System.currentTimeMillis() - updatedAt > REFRESH_MS
        ) {
            startLoad(dayOffset, background = true) // catch up right away, not after a wait
        }
        if (value && !wasActive && source != null && showEvents && eventSport != null && eventsJob?.isActive != true &&
            (eventsLoadedAt == 0L || System.currentTimeMillis() - eventsLoadedAt > TODAY_TTL_MS)
        ) loadEvents()
    }

    /** Games of the visible day, filtered by the selected league. */
    val visibleGames: List<SportsGame>
        get() = day?.games.orEmpty().let { games ->
            when (val code = league) {
                null -> games
                // All soccer = every league whose sport is Soccer (MLS,
                // Premier League, Champions League...).
                SOCCER_ALL -> {
                    val soccer = day?.leagues.orEmpty()
                        .filter { it.sport == SOCCER_SPORT }.map { it.id }.toSet()
                    games.filter { it.league in soccer }
                }
                else -> games.filter { it.league == code }
            }
        }

    /** LIVE first, then upcoming by time, FINISHED last. */
    private fun orderedGames(games: List<SportsGame>): List<SportsGame> =
        games.sortedWith(compareBy({
            // Live first (0), upcoming (1), finished last (2); ties sort by start time.
            when { it.isLive -> 0; it.isOver -> 2; else -> 1 }
        }, { it.start }))

    /** List layout: active matchups only. */
    val listGames: List<SportsGame> get() = orderedGames(visibleGames.filterNot { it.isOver })

    /** Scores layout: the whole day, finished included. */
    val scoreGames: List<SportsGame> get() = orderedGames(visibleGames)

    /** Select a day offset; unavailable days (and >tomorrow) are ignored. */
    fun selectDay(offset: Int) {
        // Reselecting the shown day does nothing; retry() reloads it.
        if (offset == dayOffset || offset !in -1..1) return
        // Yesterday and tomorrow need today's date as their base.
        if (offset != 0 && todayDate == null) return
        startLoad(offset, background = false)
    }

    /** Select a league (null = All); selecting exits events mode. */
    fun selectLeague(id: String?) { showEvents = false; league = id }

    /** Switch to Events mode without a sport picked. */
    fun selectEvents() { showEvents = true; eventSport = null }

    /** Switch Events mode to one sport and load its channel groups if needed. */
    fun selectEventSport(sport: Sport) {
        showEvents = true
        eventSport = sport
        ensureEventsLoaded()
    }

    private fun ensureEventsLoaded() {
        val now = System.currentTimeMillis()
        if (eventsJob?.isActive != true &&
            (eventsLoadedAt == 0L || now - eventsLoadedAt > TODAY_TTL_MS)) loadEvents()
    }

    /** Loads the event channel groups without changing the selection. */
    fun warmEventChannels() = ensureEventsLoaded()

    /** Boxing and MMA, each only once it has a group with channels. */
    val promotedEventSports: List<Sport>
        get() = listOf(Sport.BOXING, Sport.MMA).filter { s -> eventGroups.any { it.sport == s && it.channels.isNotEmpty() } }

    fun retryEvents() {
        // Without a source the account lookup is repeated before loading events.
        if (source == null) {
            eventsError = null
            eventsLoading = true
            viewModelScope.launch {
                val resolved = outcomeOf { graph.activeLiveSource() }.getOrNull()
                source = resolved
                initialized = true
                if (resolved == null) {
                    eventsError = "TV account not found (signed out?)"
                    eventsLoading = false
                } else loadEvents()
            }
        } else loadEvents()
    }

    /** Loads the channel groups for the event sports; [eventsGen] drops stale results. */
    private fun loadEvents() {
        eventsError = null
        eventsLoading = true
        // Bumped even on the early return below, so any running events job drops its result and
        // leaves eventsLoading alone.
        val gen = ++eventsGen
        val currentSource = source
        if (currentSource == null) {
            // The account lookup hasn't finished yet: load once it has.
            if (initialized) {
                eventsError = "TV account not found (signed out?)"
                eventsLoading = false
                eventsPending = false
            } else eventsPending = true
            return
        }
        eventsPending = false
        // Only one events read runs at a time; a new one cancels the old.
        eventsJob?.cancel()
        eventsJob = viewModelScope.launch {
            try {
                val now = System.currentTimeMillis()
                if (!categoriesLoaded || now - categoriesAt > CATEGORIES_TTL_MS) {
                    outcomeOf { fetchCategories(currentSource) }.getOrNull()?.let {
                        categories = it
                        categoriesLoaded = true
                        categoriesAt = now
                    }
                }
                // The categories fetch suspended; a newer events load may have started meanwhile.
                if (gen != eventsGen) return@launch
                if (categoriesLoaded) {
                    val cats = categories
                    val streams = SportsEventClassifier.eventCategories(cats)
                    val result = withContext(Dispatchers.IO) { groupEventChannels(streams, cats, currentSource) }
                    if (gen != eventsGen) return@launch
                    val groups = result.first; val complete = result.second
                    val done = System.currentTimeMillis()
                    when {
                        groups == null -> {
                            eventsLoadedAt = 0L // failed read: retry soon, keep the shown groups
                            if (eventGroups.isEmpty()) eventsError = "Couldn't read the channel list."
                        }
                        // An incomplete read never replaces shown groups; it is
                        // shown only when nothing was, and is retried soon.
                        !complete && eventGroups.isNotEmpty() -> eventsLoadedAt = 0L
                        // Incomplete and empty leaves the shown (empty) groups and reports an
                        // error. An incomplete non-empty read reaches the else branch only when
                        // nothing was shown, and stays due for retry.
                        !complete && groups.isEmpty() -> {
                            eventsLoadedAt = 0L
                            eventsError = "Couldn't read the channel list."
                        }
                        else -> { eventGroups = groups; eventsLoadedAt = if (complete) done else 0L }
                    }
                } else if (eventGroups.isEmpty()) eventsError = "Couldn't read the channel list."
            } finally { if (gen == eventsGen) eventsLoading = false }
        }
    }

    /** Reloads the selected day (user-initiated). */
    fun retry() {
        if (source == null) return
        startLoad(dayOffset, background = false)
    }

    private fun startLoad(offset: Int, background: Boolean) {
        val s = source ?: return
        // The previous load is cancelled. Its later steps also stop on the generation check.
        loadJob?.cancel()
        val gen = ++generation
        dayOffset = offset
        if (!background) {
            // A deliberate new load resets the schedule state; background
            // refreshes keep showing the current data.
            day = null; matches = emptyMap(); error = null
            matching = true
        }
        // A cancelled job's finally skips these flags because its generation is stale, so they are
        // cleared here for the new load.
        channelsLoading = false; epgChecking = false; if (!background) channelsError = null
        loadJob = viewModelScope.launch {
            try {
                val d = fetchDay(offset)
                if (gen != generation) return@launch
                if (d != null) {
                    // Today's date anchors day navigation.
                    if (offset == 0) { todayDate = d.date; todayFetchedAt = System.currentTimeMillis() }
                    // Drop duplicate games and events by id.
                    val clean = d.copy(games = d.games.distinctBy { it.id }, events = d.events.distinctBy { it.id })
                    day = clean; error = null; updatedAt = System.currentTimeMillis()
                    // Background refreshes don't force a rebuild, so they respect the retry
                    // backoff.
                    val prepared = channelsFor(s, clean, gen, force = !background)
                    if (prepared != null && gen == generation) rematch(clean, prepared, gen)
                } else if (!background || day == null) {
                    day = null; matches = emptyMap()
                    error = if (offset == 0) "Sports guide unavailable right now."
                    else "Sports guide unavailable for that day."
                }
            } finally { if (gen == generation) matching = false }
        }
    }

    /** Today comes straight from the feed; other days are derived from the
     *  feed's today date. A day that isn't the requested one counts as
     *  unavailable. */
    private suspend fun fetchDay(offset: Int): SportsDay? {
        if (offset == 0) return graph.sportsFeed.fetch(null)
        // Keep the "today" anchor fresh (day rollover at most a half hour late).
        if (System.currentTimeMillis() - todayFetchedAt > TODAY_TTL_MS) {
            // A failed refresh keeps the previous anchor and its timestamp, so the next call tries
            // again.
            graph.sportsFeed.fetch(null)?.let {
                todayDate = it.date; todayFetchedAt = System.currentTimeMillis()
            }
        }
        val today = todayDate ?: return null // base unknown: other days disabled
        val date = addDays(today, offset) ?: return null
        val d = graph.sportsFeed.fetch(date) ?: return null
        // The feed may answer with another date; that counts as unavailable rather than being
        // shown under the wrong tab.
        return if (d.date == date) d else null // no silently-wrong-day screen
    }

    /** Prepared channels for the day, cached per date. A vocabulary the cache
     *  doesn't cover, an old or category-less build, or an incomplete build
     *  past its retry time rebuilds; without [force], a retry backoff reuses
     *  whatever is cached. */
    private suspend fun channelsFor(
        s: LiveSource, d: SportsDay, gen: Int, force: Boolean,
    ): SportsChannelMatcher.Prepared? {
        val vocab = SportsChannelMatcher.vocabulary(d)
        val now = System.currentTimeMillis()
        if (!categoriesLoaded || now - categoriesAt > CATEGORIES_TTL_MS) {
            outcomeOf { fetchCategories(s) }.getOrNull()?.let {
                categories = it; categoriesLoaded = true; categoriesAt = now
            }
            // Categories are shared with the events load; a stale generation stops before touching
            // the channel cache.
            if (gen != generation) return null
        }
        val cached = channelsByDate[d.date]
        val cacheReusable = cached != null &&
            cached.vocab.covers(vocab) &&
            now - cached.builtAt < CHANNELS_TTL_MS &&
            // A build without categories is replaced once categories are available.
            (cached.withCategories || !categoriesLoaded) &&
            (cached.complete || now < channelsRetryAt)
        if (cacheReusable) return cached?.prepared
        // Only background refreshes honor the backoff, and they then reuse any cached build even
        // if its vocabulary doesn't cover the day. Deliberate loads rebuild regardless.
        if (!force && now < channelsRetryAt) {
            // Backing off: reuse the cached build, if any.
            val prepared = channelsByDate[d.date]?.prepared
            if (prepared == null && gen == generation) {
                channelsError = "Couldn't read the channel list."
            }
            return prepared
        }
        channelsLoading = true
        try {
            // Categories of the leagues that still have unfinished games.
            val ids = d.games.filter { !it.isOver }.map { it.league }.toSet()
            val streamIds = SportsChannelMatcher.leagueCategories(
                categories, d.leagues, ids)
            val started = System.currentTimeMillis()
            var complete = true
            val prepared = withContext(Dispatchers.IO) {
                // complete is written back from the IO context through the callback; false marks a
                // partial read.
                prepareChannels(started, vocab, streamIds, { complete = it }, s)
            }
            // Both a failure and a partial read start the backoff, so background refreshes don't
            // repeat the heavy read every cycle.
            if (prepared == null || !complete) channelsRetryAt = System.currentTimeMillis() + CHANNELS_RETRY_MS
            if (prepared == null) {
                // Failure: keep the last usable build rather than erasing
                // visible channel matches.
                val fallback = channelsByDate[d.date]?.prepared
                if (fallback == null && gen == generation) {
                    channelsError = "Couldn't read the channel list."
                }
                return fallback
            }
            // The generation is checked after the failure path, so a stale load may still return
            // the fallback. Its caller discards it by checking the generation again.
            if (gen != generation) return null
            channelsError = null
            channelsByDate[d.date] = DayChannels(
                vocab, prepared, System.currentTimeMillis(), categoriesLoaded, complete)
            // Keep only the days the screen can navigate between.
            val keep = todayDate?.let { setOf(addDays(it, -1), it, addDays(it, 1)) }
                ?: setOf(d.date)
            // Keeps at most yesterday, today and tomorrow relative to the anchor. An unparsable
            // neighbor adds null to keep, which matches no key. Without an anchor only this date
            // survives.
            channelsByDate.keys.retainAll { it in keep }
            return prepared
        } finally {
            if (gen == generation) channelsLoading = false
        }
    }

    /** EPG cache per stream. Failed reads (null programs) expire after
     *  [EPG_RETRY_MS], successful ones after [EPG_TTL_MS]. */
    internal class EpgEntry(val programs: List<EpgProgram>?, val atMs: Long)

    /** Unexpired cache entries, as input for a matching pass. */
    private fun epgSnapshot(): Map<Int, List<EpgProgram>?> {
        val now = System.currentTimeMillis()
        /**
         * Expired entries are left out, so matching treats those streams as never checked.
         */
        return epgCache.filterValues { e ->
            val ttl = if (e.programs == null) EPG_RETRY_MS else EPG_TTL_MS
            now - e.atMs <= ttl
        }.mapValues { it.value.programs }
    }

    private fun epgNeedsFetch(streamId: Int, nowMs: Long): Boolean {
        val e = epgCache[streamId] ?: return true
        val ttl = if (e.programs == null) EPG_RETRY_MS else EPG_TTL_MS
        return nowMs - e.atMs > ttl
    }

    /** Bound memory by evicting oldest entries first, after TTL expiry. */
    private fun pruneEpgCache() {
        val now = System.currentTimeMillis()
        epgCache.entries.removeAll { (_, e) ->
            val ttl = if (e.programs == null) EPG_RETRY_MS else EPG_TTL_MS
            now - e.atMs > ttl
        }
        if (epgCache.size > MAX_EPG_CACHE) {
            // Eviction happens only when the TTL sweep left more than MAX_EPG_CACHE entries. For
            // example, 330 remaining entries lose the 10 oldest.
            val excess = epgCache.entries.sortedBy { it.value.atMs }.take(epgCache.size - MAX_EPG_CACHE)
            excess.map { it.key }.forEach { epgCache.remove(it) }
        }
    }

    /**
     * Publishes the first match, then checks EPG in one bounded batch for the
     * network candidates of games near now and for due slot channels, and
     * continues with [fallbackRounds]. Generation-guarded throughout.
     */
    private suspend fun rematch(
        d: SportsDay, prepared: SportsChannelMatcher.Prepared, gen: Int,
    ) {
        val s = source ?: return
        val cats = categories
        // One cache view for the first matching stage.
        var epg = epgSnapshot()
        val first = withContext(Dispatchers.Default) { rematchFirst(d, prepared, cats, epg) }
        if (gen != generation) return
        val now = System.currentTimeMillis(); val nowSeconds = now / 1000
        // Unconfirmed network matches stay hidden until their EPG has been checked.
        matches = first.matches.filterNot { (_, m) ->
            m.via == Via.NETWORK && !m.epgConfirmed && epgNeedsFetch(m.channel.streamId, now)
        }

        // Games that are live, or start between 4 h ago and 6 h ahead.
        val near = d.games.filter { g ->
            if (g.isOver) false else g.isLive || !(nowSeconds - 4 * 3600L > g.start || g.start > nowSeconds + 6 * 3600L)
        }
        val slotSet = SportsChannelMatcher.slotChannels(near, d.leagues, prepared, cats)
        val pending: List<Int> = near.asSequence()
            .flatMap { g -> first.networkCandidates[g.id].orEmpty().take(CANDIDATES_PER_GAME).asSequence() }
            .distinct().filter { epgNeedsFetch(it, now) }.toList()
        // Slots never checked (no entry, key 0) come first, then the longest unchecked.
        val slots = slotSet.filter { epgNeedsFetch(it, now) }.sortedBy { epgCache[it]?.atMs ?: 0L }
        // Network candidates up to the reserve, then slots, then the remaining
        // candidates; room is left for the fallback rounds.
        val batch = (pending.take(NETWORK_RESERVE).asSequence() + slots.asSequence() + pending.asSequence())
            .distinct().take(MAX_EPG_CHECKS - FALLBACK_RESERVE).toList()
        epgChecking = true
        try {
            if (batch.isNotEmpty()) {
                val od = System.currentTimeMillis()
                val results = mapBounded(batch, 4) { epgRound(s, it) }
                val e = System.currentTimeMillis() - od
                val ok = results.count { it.second != null }
                Log.i(TAG, "epg pass: ${batch.size} channels (${slotSet.size} slots) in ${e} ms, ok=$ok")
                // A superseded pass stores nothing, not even into the shared cache.
                if (gen != generation) return
                val stored = System.currentTimeMillis()
                for ((id, p) in results) epgCache[id] = EpgEntry(p, stored)
                pruneEpgCache()
            }
            // The budget is what the batch left unused, at least FALLBACK_RESERVE.
            fallbackRounds(d, prepared, cats, near, s, gen, MAX_EPG_CHECKS - batch.size)
        } finally {
            if (gen == generation) epgChecking = false
        }
    }

    /** Re-matches against the refreshed EPG cache and checks the near games'
     *  still-unchecked network channels, up to [MAX_EPG_ROUNDS] rounds within
     *  [budget]. */
    private suspend fun fallbackRounds(
        d: SportsDay, prepared: SportsChannelMatcher.Prepared, cats: List<XtCategory>,
        near: List<SportsGame>, s: LiveSource, gen: Int, budget: Int,
    ) {
        val nearIds = near.map { it.id }.toSet()
        var remaining = budget
        var round = 0
        while (true) {
            val epg = epgSnapshot()
            val result = withContext(Dispatchers.Default) {
                matchPass(d, prepared, cats, epg)
            }
            if (gen != generation) return
            val now = System.currentTimeMillis()
            val unchecked = result.matches.filter { (gid, m) ->
                gid in nearIds && m.via == Via.NETWORK && !m.epgConfirmed &&
                    epgNeedsFetch(m.channel.streamId, now)
            }
            // The take caps each round at the remaining budget, so remaining never goes below
            // zero.
            val fb = unchecked.map { it.value.channel.streamId }.distinct().take(remaining.coerceAtLeast(0))
            // Unchecked network matches stay hidden until their EPG is read.
            matches = if (unchecked.isEmpty()) result.matches
                else result.matches.filterKeys { it !in unchecked.keys }
            // With MAX_EPG_ROUNDS = 2 there are at most two fetch rounds but three matching
            // passes, so the last fetched EPG is always matched and published before returning.
            if (fb.isEmpty() || round >= MAX_EPG_ROUNDS) return
            remaining -= fb.size
            round++
            val fr = mapBounded(fb, 4) { fetchRematchResult(s, it) }
            if (gen != generation) return
            val stored = System.currentTimeMillis()
            for ((id, p) in fr) epgCache[id] = EpgEntry(p, stored)
            pruneEpgCache()
        }
    }

    /** Runs [op] over [items] on IO, at most [limit] at a time, keeping order. */
    private suspend fun <T, R> mapBounded(
        items: List<T>,
        limit: Int,
        op: suspend (T) -> R,
    ): List<R> = withContext(Dispatchers.IO) {
        val gate = Semaphore(limit)
        // awaitAll returns results in the order of items, not completion order; at most limit ops
        // run at once.
        items.map { async { gate.withPermit { op(it) } } }.awaitAll()
    }

    private class DayChannels(
        val vocab: SportsChannelMatcher.Vocabulary,
        val prepared: SportsChannelMatcher.Prepared,
        val builtAt: Long,
        val withCategories: Boolean,
        val complete: Boolean,
    )

    enum class Layout { LIST, SCORES }

    companion object {
        const val SOCCER_ALL = "@soccer"
        const val SOCCER_SPORT = "Soccer"
        private const val TAG = "Sports"
        private const val EPG_ENTRIES = 16
        /** Part of [MAX_EPG_CHECKS] kept free for the fallback rounds. */
        private const val FALLBACK_RESERVE = 16
        /** Re-check a channel's EPG at most every 30 min. */
        private const val EPG_TTL_MS = 30 * 60_000L
        /** A failed EPG read is retried after 5 min. */
        private const val EPG_RETRY_MS = 5 * 60_000L
        /**
         * Upper bound on epgCache entries after the expiry sweep.
         */
        private const val MAX_EPG_CACHE = 320
        /** Network candidates placed ahead of the slot checks in a batch. */
        private const val NETWORK_RESERVE = 40
        /** EPG checks per pass, fallback rounds included. */
        private const val MAX_EPG_CHECKS = 160
        /** Network candidates checked per game. */
        private const val CANDIDATES_PER_GAME = 3
        private const val MAX_EPG_ROUNDS = 2
        /** Server categories are refetched after 6 h. */
        private const val CATEGORIES_TTL_MS = 6 * 3600_000L
        /**
         * A cached channel build is rebuilt once older than this, even when complete.
         */
        private const val CHANNELS_TTL_MS = 30 * 60_000L
        /** Backoff after a failed or incomplete channel build. */
        private const val CHANNELS_RETRY_MS = 60_000L
        /** Background refresh cadence. */
        private const val REFRESH_MS = 120_000L
        /** Today-anchor refresh interval (also caps day-rollover lateness). */
        private const val TODAY_TTL_MS = 30 * 60_000L

        /**
         * UTC on both parse and format keeps day arithmetic free of local daylight-saving shifts.
         */
        private val dayFmt = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

        /** [date] (yyyy-MM-dd, UTC) moved by [days]; null if it can't be parsed. */
        fun addDays(date: String, days: Int): String? = runCatching {
            val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            // Inside the inline runCatching this returns null from addDays itself; a
            // ParseException is caught and also gives null.
            val parsed = dayFmt.parse(date) ?: return null
            cal.time = parsed
            // Calendar carries across month and year ends, e.g. the last day of a month plus 1
            // becomes the 1st of the next.
            cal.add(Calendar.DAY_OF_MONTH, days)
            dayFmt.format(cal.time)
        }.getOrNull()
    }
}
