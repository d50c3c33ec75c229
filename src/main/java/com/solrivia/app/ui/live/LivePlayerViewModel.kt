package com.solrivia.app.ui.live

import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solrivia.app.AppGraph
import com.solrivia.app.R
import com.solrivia.app.core.Outcome
import com.solrivia.app.core.getOrNull
import com.solrivia.app.core.outcomeOf
import com.solrivia.app.data.categories.CategoryNames
import com.solrivia.app.data.cloudtv.CtProfile
import com.solrivia.app.data.cloudtv.DeviceLimitException
import com.solrivia.app.data.diag.DiagLog
import com.solrivia.app.data.engine.AutoMemory
import com.solrivia.app.data.engine.EngineConfig
import com.solrivia.app.data.epg.ExtraEpgConfig
import com.solrivia.app.data.favorites.FavoriteChannel
import com.solrivia.app.data.favorites.inGuideOrder
import com.solrivia.app.data.favorites.toFavoriteChannel
import com.solrivia.app.data.live.LiveSource
import com.solrivia.app.data.live.RecordOutcome
import com.solrivia.app.data.live.ScheduledRecording
import com.solrivia.app.data.parental.CategoryRef
import com.solrivia.app.data.parental.ChannelRef
import com.solrivia.app.data.parental.ParentalPolicy
import com.solrivia.app.data.recent.RecentChannel
import com.solrivia.app.data.recordings.DvrSchedule
import com.solrivia.app.data.recordings.DvrScheduleStatus
import com.solrivia.app.data.recordings.RecordingManager
import com.solrivia.app.data.reminders.EpgReminder
import com.solrivia.app.data.reminders.EpgReminderDelivery
import com.solrivia.app.data.xtream.EpgProgram
import com.solrivia.app.data.xtream.GuideLoadProgress
import com.solrivia.app.data.xtream.XmltvParser
import com.solrivia.app.data.xtream.XtCategory
import com.solrivia.app.data.xtream.XtLiveStream
import com.solrivia.app.playback.PictureMode
import com.solrivia.app.playback.engine.EngineChoice
import com.solrivia.app.playback.engine.EngineStamp
import java.util.Collections
import java.util.concurrent.CancellationException
import kotlin.collections.ArrayDeque
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/** Sentinel "category" id for the Favorites row. */
internal const val FAVORITES_CATEGORY = "__favorites__"

/** Sentinel "category" id for the Recently Watched row. */
internal const val RECENT_CATEGORY = "__recent__"

/** Sentinel "category" id for the Search results row. */
internal const val SEARCH_CATEGORY = "__search__"

/**
 * Live-player state for one account. The optional initial tune is applied once, after categories
 * load, in place of selecting the first category.
 *
 * Public state properties have private setters, so the UI can read them but only this class (and
 * its helper collectors in this package) writes them.
 *
 * Every channel and category ref is keyed by accountKey, so the same id under another account has
 * its own flags.
 */
class LivePlayerViewModel(
    internal val graph: AppGraph,
    /** Namespaces per-account local state (engine overrides, extra EPG). */
    internal val accountKey: String,
    /** Channel to tune once the categories have loaded (e.g. a recording or deep-link entry). */
    initialTune: InitialTune?,
) : ViewModel() {

    /**
     * Assigned only after the account's source opens; if opening fails it stays null.
     */
    internal var source: LiveSource? = null

    /** Whether this screen was opened through a deep link (with an initial channel to tune). */
    var enteredByDeepLink: Boolean = initialTune != null
        private set

    /** Clears the deep-link flag once it has been handled. */
    fun consumeDeepLinkEntry() { enteredByDeepLink = false }

    var categories: List<XtCategory> by mutableStateOf(emptyList())
        internal set

    /**
     * The categories as loaded from the source. Kept so the shown list can be rebuilt when the
     * followed category names change, without refetching. This keeps the provider's names. Renames
     * and hiding are applied only to the copies made by shownCategories.
     */
    private var loadedCategories: List<XtCategory> = emptyList()

    internal var categoryNames: CategoryNames = CategoryNames()

    var activeChannels: List<XtLiveStream> by mutableStateOf(emptyList())
        internal set
    var favoriteChannels: List<XtLiveStream> by mutableStateOf(emptyList())
        internal set
    var recentChannels: List<XtLiveStream> by mutableStateOf(emptyList())
        internal set

    /** In-memory favorite check against the current favorites list. */
    fun isFavorite(streamId: Int): Boolean = favoriteChannels.any { it.streamId == streamId }

    /** Loaded categories without the hidden ones, with any rename applied. */
    internal fun shownCategories(): List<XtCategory> =
        loadedCategories
            .filter { CategoryRef(accountKey, it.id) !in hiddenCategoryRefs }
            .map { it.copy(name = categoryNames.display(accountKey, "live", it.id, it.name)) }

    /** The provider's own name for a renamed category; null when the category
     *  has no custom name or is not loaded. */
    fun categoryProviderName(categoryId: String): String? {
        // Without a custom name this returns null even when the category is loaded.
        if (categoryNames.custom(accountKey, "live", categoryId) == null) return null
        return loadedCategories.firstOrNull { it.id == categoryId }?.name
    }

    fun renameCategory(categoryId: String, name: String?) {
        if (categoryId.isBlank()) return
        // The provider name is passed along with the rename. It is null when the category is not
        // loaded.
        val original = loadedCategories.firstOrNull { it.id == categoryId }?.name
        viewModelScope.launch {
            graph.categoryNames.rename(accountKey, "live", categoryId, name.orEmpty(), original)
        }
    }

    /** Parental lock and hide state: channel-level flags, with category-level
     *  flags cascading down through [ParentalPolicy]. */
    var lockedRefs: Set<ChannelRef> by mutableStateOf(emptySet())
        internal set
    var hiddenRefs: Set<ChannelRef> by mutableStateOf(emptySet())
        internal set
    var lockedCategoryRefs: Set<CategoryRef> by mutableStateOf(emptySet())
        internal set
    var hiddenCategoryRefs: Set<CategoryRef> by mutableStateOf(emptySet())
        internal set
    /**
     * Mirrors the shared parental session, so an unlock elsewhere applies here too.
     */
    var sessionUnlocked: Boolean by mutableStateOf(false)
        internal set
    var movingStreamId: Int? by mutableStateOf(null)
        private set

    /**
     * A lock only masks the channel until the session is unlocked.
     */
    fun isLockedAndMasked(channel: XtLiveStream): Boolean = isLocked(channel) && !sessionUnlocked
    fun isLocked(channel: XtLiveStream): Boolean = ParentalPolicy.channelLocked(
        accountKey, channel.streamId, channel.categoryId, lockedRefs, lockedCategoryRefs,
    )
    fun isHidden(channel: XtLiveStream): Boolean = ParentalPolicy.channelHidden(
        accountKey, channel.streamId, channel.categoryId, hiddenRefs, hiddenCategoryRefs,
    )

    /** Whether the channel itself is locked, ignoring any lock on its category. */
    fun isChannelLockedDirect(channel: XtLiveStream): Boolean =
        ChannelRef(accountKey, channel.streamId) in lockedRefs

    /** Whether the category itself is locked; a blank id never is. */
    fun isCategoryLocked(categoryId: String): Boolean =
        categoryId.isNotBlank() && CategoryRef(accountKey, categoryId) in lockedCategoryRefs

    /** Whether the category itself is hidden; a blank id never is. */
    fun isCategoryHidden(categoryId: String): Boolean =
        categoryId.isNotBlank() && CategoryRef(accountKey, categoryId) in hiddenCategoryRefs

    /**
     * When nothing is hidden, the same list is returned uncopied; otherwise each channel goes
     * through the channel-plus-category check.
     */
    private fun visibleChannels(channels: List<XtLiveStream>): List<XtLiveStream> =
        if (hiddenRefs.isEmpty() && hiddenCategoryRefs.isEmpty()) channels
        else channels.filter { !isHidden(it) }

    /** Flips one channel's own lock flag and persists it. */
    fun toggleChannelLock(channel: XtLiveStream) {
        val ref = ChannelRef(accountKey, channel.streamId)
        viewModelScope.launch {
            // The new value is the inverse of the set as read inside the coroutine.
            val locked = ref !in lockedRefs
            graph.parental.setChannelLocked(ref, locked)
        }
    }

    /** Flips one channel's own hide flag and persists it. */
    fun toggleChannelHidden(channel: XtLiveStream) {
        val ref = ChannelRef(accountKey, channel.streamId)
        // The current flag is read before launching, so the local pruning below and the persisted
        // value both use the same starting state.
        val hidden = ref in hiddenRefs
        viewModelScope.launch { graph.parental.setChannelHidden(ref, !hidden) }
        if (!hidden) {
            // Drop it from this screen's own live lists right away.
            activeChannels = activeChannels.filter { it.streamId != channel.streamId }
            favoriteChannels = favoriteChannels.filter { it.streamId != channel.streamId }
        }
    }

    /** Flips a category's lock flag and persists it. */
    fun toggleCategoryLock(categoryId: String) {
        // Blank ids are ignored, matching isCategoryLocked, which treats a blank id as never
        // locked.
        if (categoryId.isBlank()) return
        val ref = CategoryRef(accountKey, categoryId)
        viewModelScope.launch {
            val locked = ref !in lockedCategoryRefs
            graph.parental.setCategoryLocked(ref, locked)
        }
    }

    /** Flips a category's hide flag and persists it. */
    fun toggleCategoryHidden(categoryId: String) {
        if (categoryId.isBlank()) return
        val ref = CategoryRef(accountKey, categoryId)
        viewModelScope.launch {
            val hidden = ref !in hiddenCategoryRefs
            graph.parental.setCategoryHidden(ref, hidden)
        }
    }

    /** Stops playback when the playing channel is hidden, or locked while the
     *  session is not unlocked. */
    internal fun stopPlayingIfBlocked() {
        val channel = playingChannel ?: return
        // This is the same test as isLockedAndMasked: a locked channel may keep playing once the
        // session is unlocked, but a hidden one never can.
        if (isHidden(channel) || (isLocked(channel) && !sessionUnlocked)) {
            clearPlaying()
        }
    }

    /** Cached raw favorites. */
    internal var storedFavorites: List<XtLiveStream> = emptyList()

    /** Full-catalog stream archive: stream_id → stream. */
    private var catalogArchive: Map<Int, XtLiveStream> = emptyMap()

    private var hasSelectedCategory = false
    internal var pendingOrder: List<Int>? = null
    internal var favoriteOrderDirty = false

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
                    favoriteChannels = streams
                    // The category is checked again because the user may have switched views while
                    // the favourites were being read.
                    if (selectedCategoryId == "__favorites__") {
                        activeChannels = streams
                        error = if (streams.isEmpty()) "No favorite channels yet" else null
                    }
                }
            }

            "__recent__" -> viewModelScope.launch {
                val streams = toRecentStreams(graph.recentChannels.channels.first())
                recentChannels = streams
                if (selectedCategoryId == "__recent__") {
                    activeChannels = streams
                    error = if (streams.isEmpty()) "No recently watched channels yet" else null
                }
            }

            "__search__" -> {
                // A blank query is not searched again.
                if (searchQuery.isNotBlank()) search(searchQuery)
            }

            null -> {
                // If no category was ever chosen, there is nothing to reload.
                if (hasSelectedCategory) selectCategory(null, force = true)
            }

            else -> selectCategory(categoryId, force = true)
        }
    }

    internal val storedOrder: List<Int> get() = storedFavorites.map { it.streamId }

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

    internal suspend fun refreshCatalogArchive(all: Boolean = false) {
        val src = source ?: return
        val needed = (storedFavorites + favoriteChannels + recentChannels)
            .map { it.streamId }.toSet()
        // Normally only ids not yet cached are fetched; all = true re-fetches every known id.
        val toFetch = if (all) needed else needed - catalogArchive.keys
        if (toFetch.isEmpty()) return

        // On failure the cache and every list are left unchanged.
        outcomeOf { MissingChannelsLoader(src, toFetch).load() }.also { r ->
            if (r !is Outcome.Ok) return
        }.let { r ->
            val rows = (r as Outcome.Ok).value
            // Fetched rows replace cached entries with the same streamId.
            catalogArchive = catalogArchive + rows.associateBy { it.streamId }
            storedFavorites = storedFavorites.map(::withCatalog)
            favoriteChannels = favoriteChannels.map(::withCatalog)
            recentChannels = recentChannels.map(::withCatalog)
            // Only the favourites and recent views are built from these lists, so real categories
            // are not touched.
            if (selectedCategoryId == "__favorites__" || selectedCategoryId == "__recent__") {
                activeChannels = activeChannels.map(::withCatalog)
            }
            playingChannel = playingChannel?.let(::withCatalog)
            previousChannel = previousChannel?.let(::withCatalog)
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
                .sortedByDescending { it.lastWatchedAt }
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

    /** Reorder mode toggle. Only acts while the favorites category is the active category. */
    fun beginFavoriteMove(streamId: Int) {
        if (selectedCategoryId != "__favorites__") return
        // Ids that aren't in the favorites list leave move mode off.
        if (favoriteChannels.any { it.streamId == streamId }) movingStreamId = streamId
    }

    fun movingRow(): Int? {
        if (selectedCategoryId != "__favorites__") return null
        val id = movingStreamId ?: return null
        // indexOfFirst gives -1 once the moving channel is no longer a favorite; that becomes
        // null.
        return favoriteChannels.indexOfFirst { it.streamId == id }.takeIf { it >= 0 }
    }

    /** Restores the committed favorites order and leaves move mode. */
    internal fun abandonFavoriteMove() {
        movingStreamId = null
        favoriteOrderDirty = false
        favoriteChannels = committedFavorites()
        // The visible list is only replaced while favorites is the active category.
        if (selectedCategoryId == "__favorites__") activeChannels = favoriteChannels
    }

    fun moveFavorite(delta: Int): Int? {
        val from = movingRow() ?: return null
        val list = favoriteChannels.toMutableList()
        val to = from + delta
        // A step past either end is rejected and the list is left unchanged, e.g. row 0 with delta
        // -1 gives -1.
        if (to !in list.indices) return null
        Collections.swap(list, from, to)
        favoriteChannels = list
        activeChannels = list
        favoriteOrderDirty = true
        return to
    }

    fun endFavoriteMove() {
        movingStreamId = null
        // If no swap happened since the move began, nothing is written.
        if (!favoriteOrderDirty) return
        favoriteOrderDirty = false
        val ids = favoriteChannels.map { it.streamId }
        pendingOrder = ids
        // App-scoped so the write outlives this view model.
        graph.appScope.launch(favoriteWrites) {
            // A failed write becomes saved = false instead of an exception escaping into the app
            // scope.
            val saved = runCatching { graph.favorites.reorderChannels(accountKey, ids) }.isSuccess
            // pendingOrder and the Compose state are updated on the main thread, like the rest of
            // this view model.
            withContext(Dispatchers.Main.immediate) { FavoriteOrderCommit(this@LivePlayerViewModel, ids, saved).run() }
        }
    }

    /** Remove one channel from Recent. */
    fun removeFromRecent(channel: XtLiveStream) {
        viewModelScope.launch {
            if (runCatching { graph.recentChannels.remove(accountKey, channel.streamId) }.isFailure) {
                error = "Couldn't remove the channel from Recent"
            }
        }
    }

    /** Clear every recent channel for this account. */
    fun clearRecent() {
        viewModelScope.launch {
            if (runCatching { graph.clearChannelHistory(accountKey) }.isFailure) {
                error = "Couldn't clear Recent"
            }
        }
    }

    fun toggleFavorite(channel: XtLiveStream) {
        viewModelScope.launch {
            graph.favorites.toggleChannel(channel.toFavoriteChannel(accountKey))
            // Carry the local toggle to the linked CloudTV favorites.
            graph.cloudTvFavoritesSync.scheduleSync(accountKey)
        }
    }

    var profilePick by mutableStateOf<List<CtProfile>?>(null)
        internal set

    /** The current account's display name. */
    internal var profileAccountName: String? = null

    val profilePickAccountName: String?
        get() = profileAccountName

    /** Commit the user's profile choice to the CloudTV favorites sync. */
    fun chooseProfile(profile: CtProfile) {
        // The picker closes at once; the choice is saved in the app scope so it isn't cancelled
        // with this view model.
        profilePick = null
        graph.appScope.launch { graph.cloudTvFavoritesSync.choose(accountKey, profile) }
    }

    /** Dismiss the profile picker. */
    fun dismissProfilePick() {
        profilePick = null
    }

    var selectedCategoryId: String? by mutableStateOf(null)
        private set

    /** Channel currently in the player. */
    var playingChannel: XtLiveStream? by mutableStateOf(null)
        private set

    // Last-channel recall: one-step previous channel.
    private val recall = ChannelRecall()

    /** The previous channel. */
    var previousChannel: XtLiveStream? by mutableStateOf(null)
        private set

    /** The recall target, or null when there is none or it is hidden. */
    val recallChannel: XtLiveStream?
        get() = previousChannel?.takeIf { !isHidden(it) }

    /* Catch-up / timeshift */

    var catchupProgram: EpgProgram? by mutableStateOf(null)
        private set

    val isCatchup: Boolean
        get() = catchupProgram != null

    /** Gates the catch-up UI. */
    var supportsCatchup: Boolean by mutableStateOf(false)
        private set

    // Whether the account backend supports recording at all.
    var canRecord: Boolean by mutableStateOf(false)
        private set

    var scheduledByChannel: Map<Int, List<ScheduledRecording>> by mutableStateOf(emptyMap())
        private set

    /**
     * The Int-specialised state holder avoids boxing on each change.
     */
    var playToken: Int by mutableIntStateOf(0)
        private set

    // Loading starts true: the source, categories and initial tune all resolve before it flips false.
    var loading: Boolean by mutableStateOf(true)
        private set
    var categoryLoading: Boolean by mutableStateOf(false)
        private set
    var error: String? by mutableStateOf(null)
        internal set

    /** Program for the channel currently playing. */
    var nowProgram: EpgProgram? by mutableStateOf(null)
        private set
    var nextProgram: EpgProgram? by mutableStateOf(null)
        private set
    var epgLoading: Boolean by mutableStateOf(false)
        private set

    /* Guide / EPG */

    /** Per-stream guide listings. */
    val guideEpg: SnapshotStateMap<Int, List<EpgProgram>> = mutableStateMapOf()
    var guideLoad by mutableStateOf<GuideLoadProgress?>(null)
        internal set

    /**
     * These guide bookkeeping collections are plain, not snapshot state, so changing them never
     * triggers recomposition. Only guideEpg and guideLoad do.
     */
    private val guideInFlight = mutableSetOf<Int>()
// EPG cache: insertion order + WHEN cached (drives stale-refresh) + per-stream
// failure backoff.
    /**
     * This is Kotlin's ArrayDeque, imported explicitly, not java.util.ArrayDeque.
     */
    private val guideEpgOrder = ArrayDeque<Int>()
    private val guideEpgAt = mutableMapOf<Int, Long>()
    private val guideEpgRetryAt = mutableMapOf<Int, Long>()
    /** Failed EPG fetch counts per stream id; channels fetched successfully
     *  live in [guideEpg]. */
    private val guideEpgFails = mutableMapOf<Int, Int>()
// Per-stream request generation: a stale in-flight (a guide edit superseded it)
// never clobbers the fresher request's result.
    private val guideEpgReqGen = mutableMapOf<Int, Int>()
    private val guideEpgPending = mutableSetOf<Int>()
    /** Stream ids whose tvg-id was changed during this session. */
    private val pendingEpgEdits = mutableSetOf<Int>()

    // --- Playback page: Recently watched (after 15 s of playback) ----------
    /**
     * Starts at -1 while playToken starts at 0, so the two never match before the first update.
     */
    private var recentArmedToken = -1
    private var recentPlayedMs = 0L
    private var recentRecorded = false
    private var recentRecording = false

    // --- Playback page: Catch-up programs list -------------------------------
    // The loaded list, the channel it was loaded for, whether it's still loading, and the load error.
    var catchupChannel by mutableStateOf<XtLiveStream?>(null); private set
    var catchupList by mutableStateOf<List<EpgProgram>>(emptyList()); private set
    var catchupListLoading by mutableStateOf(false); private set
    var catchupListError by mutableStateOf<String?>(null); private set

    /** A short, transient line surfaced after an action (recorded / recording unavailable). */
    var actionMessage by mutableStateOf<String?>(null)
        internal set
    private var catchupJob: Job? = null

    /** The engine config for this account; [engineConfigLoaded] completes once it has been read. */
    var engineConfig: EngineConfig by mutableStateOf(EngineConfig())
        private set
    internal val engineConfigLoaded = CompletableDeferred<Unit>()

    internal var pendingWrites = 0
    /** Bumped on every mirror, so a read-back started before it is dropped. */
    private var mirrorGeneration: Int = 0
    /** One mutex over every write, so they run one at a time. */
    private val engineWrites = Mutex()

    /**
     * Generation of the overrides of THIS stream: increments on each manual
     * edit. Anchors the auto-memory guard: if the generation has changed
     * between arming the memory write and executing it, the user acted in
     * the meantime and the write aborts (a human choice always has priority
     * over an automatic one).
     */
    private val engineEditsByStream = mutableMapOf<Int, Int>()

    /** Extra EPG sources and tvg-id tags of the account. */
    var extraEpgConfig: ExtraEpgConfig by mutableStateOf(ExtraEpgConfig())
        internal set

    /** Channels published by the extra EPG sources. */
    var epgChannels: List<XmltvParser.XmltvChannel> by mutableStateOf(emptyList())
        private set
    /** Whether a load of epgChannels is running. */
    var epgChannelsLoading: Boolean by mutableStateOf(false)
        private set
    /** Whether the extra EPG data is ready. */
    var extraEpgReady: Boolean by mutableStateOf(false)
        internal set

    /** Recording master switch. */
    var dvrEnabled: Boolean by mutableStateOf(false)
        internal set

    /** Recording post-padding in minutes. */
    var postPadMin: Int by mutableStateOf(2)
        /**
         * Counted in minutes, unlike RECORDING_PAD_SEC.
         */
        internal set

    /** Stream ids currently being recorded. */
    var recordingIds: Set<Int> by mutableStateOf(emptySet())
        internal set

    /** DVR schedules for the account. */
    var dvrSchedules: List<DvrSchedule> by mutableStateOf(emptyList())
        internal set

    var searchQuery: String by mutableStateOf("")
        private set

    private var categoryJob: Job? = null
    private var epgJob: Job? = null
    private var scheduledJob: Job? = null

    var playbackDeviceLimit: DeviceLimitException? = null
        private set

    var playbackResolutionError: String? = null
        private set

    // The collectors start only here, after every state property above is initialised: a
    // flow that answers at once (Main.immediate) writes into those properties straight away.
    init {
        viewModelScope.launch {
            // A failure to open the source is treated like a missing account: the error is set,
            // loading ends and nothing else in this block runs.
            val src = when (val r = outcomeOf { graph.liveSources.open(accountKey) }) {
                is Outcome.Ok -> r.value
                is Outcome.Err -> null
            }
            if (src == null) {
                error = "TV account not found (signed out?)"
                loading = false
                return@launch
            }
            source = src
            // These side loads run as separate coroutines so they don't delay the category fetch;
            // until the archive lands, catalogArchive is empty.
            viewModelScope.launch { ProfileSetupTask(this@LivePlayerViewModel).run() }
            viewModelScope.launch { CatalogArchiveRefresh(this@LivePlayerViewModel).run() }
            viewModelScope.launch { src.prepareSearch() }
            viewModelScope.launch { GuideLoadWatcher(src, this@LivePlayerViewModel).run() }
            viewModelScope.launch { ExternalGuideUpdatesWatcher(src, this@LivePlayerViewModel).run() }
            viewModelScope.launch { GuideIngestWatcher(src, this@LivePlayerViewModel).run() }
            supportsCatchup = src.supportsCatchup
            canRecord = src.canRecord
            if (src.canRecord) {
                loadScheduledRecordings()
            }
            // A failed category fetch shows an empty list with no error, and then no category gets
            // selected.
            loadedCategories = when (val r = outcomeOf { CategoriesLoader(src).load() }) {
                is Outcome.Ok -> r.value
                is Outcome.Err -> emptyList()
            }
            categories = shownCategories()
            val tune = initialTune
            if (tune == null) {
                loading = false
                // Loading ends before the first category is selected, so the screen can show while
                // that category's channels load. An empty list selects nothing.
                categories.firstOrNull()?.id?.let { selectCategory(it, true) }
                return@launch
            }
            // Loading stays true until tuneTo returns.
            tuneTo(tune.categoryId, tune.streamId, tune.catchup)
            loading = false
        }

        viewModelScope.launch {
            graph.favorites.channels.collect(FavoriteChannelsCollector(this@LivePlayerViewModel))
        }

        viewModelScope.launch {
            graph.recentChannels.channels.collect(RecentChannelsCollector(this@LivePlayerViewModel))
        }

        // combine emits nothing until all four flows have emitted at least once, so all four sets
        // stay empty until then.
        viewModelScope.launch {
            // The four parental sets travel together so one change updates them all at once.
            combine(
                graph.parental.locked,
                graph.parental.hidden,
                graph.parental.lockedCategories,
                graph.parental.hiddenCategories,
                ParentalSetsCombiner::combine,
            ).collect(ParentalSetsCollector(this@LivePlayerViewModel))
        }

        viewModelScope.launch {
            graph.categoryNames.followed.collect(CategoryNamesCollector(this@LivePlayerViewModel))
        }

        viewModelScope.launch {
            graph.parentalSession.unlocked.collect(SessionUnlockedCollector(this@LivePlayerViewModel))
        }
    }

    init {
        // If reading the config fails, the default config is emitted so engineConfigLoaded still
        // completes and waiters are never stuck.
        viewModelScope.launch {
            graph.engineOverrides.config(accountKey)
                .catch { EngineConfigErrorHandler.handle(this, it) }
                .collect(EngineConfigCollector(this@LivePlayerViewModel))
        }
    }

    init {
        viewModelScope.launch {
            // The first emission only restores the stored config; later ones are edits.
            val first = Ref.BooleanRef().apply { element = true }
            graph.extraEpgStore.config(accountKey)
                .collect(ExtraEpgConfigCollector(first, this@LivePlayerViewModel, this))
        }
    }

    init {
        viewModelScope.launch {
            graph.recorder.active.collect(RecordingIdsCollector(this@LivePlayerViewModel))
        }

        viewModelScope.launch {
            graph.recorder.config.collect(RecordingConfigCollector(this@LivePlayerViewModel))
        }

        viewModelScope.launch {
            graph.recorder.events.collect(ActionMessageCollector(this@LivePlayerViewModel))
        }
    }

    init {
        viewModelScope.launch {
            graph.dvrScheduler.schedules.collect(DvrScheduleCollector(this@LivePlayerViewModel))
        }
    }

    fun isProgramScheduled(streamId: Int, program: EpgProgram): Boolean {
        // A program counts as scheduled when its midpoint falls inside a recording trimmed by 2
        // minutes at each end, so padding that only touches a neighbouring show doesn't mark it. A
        // 20:00–21:00 program has midpoint 20:30.
        val midSec = (program.startMs + program.stopMs) / 2 / 1000
        val shows = scheduledByChannel[streamId] ?: return false
        return shows.any { rec ->
            val recStart = rec.startSec + 120
            val recEnd = rec.endSec - 120
            midSec in recStart..recEnd
        }
    }

    val currentChannel: XtLiveStream? get() = playingChannel

    val playingIndex: Int
        get() {
            val cur = playingChannel ?: return -1
            // Returns -1 when nothing is playing or the playing channel is not in activeChannels.
            return activeChannels.indexOfFirst { it.streamId == cur.streamId }
        }

    /**
     * Plays the channel at [index].
     * Returns true when that channel is already playing live (nothing is re-tuned),
     * false when a channel was started or [index] is out of range.
     */
    fun playAt(index: Int): Boolean {
        val channel = activeChannels.getOrNull(index) ?: return false
        // A catch-up session on the same channel is not live, so it still re-tunes to go back to
        // the live edge.
        val carryingOn = playingChannel?.streamId == channel.streamId &&
            catchupProgram == null
        if (carryingOn) return true
        play(channel)
        return false
    }

    /** Starts a channel; each new start supersedes the previous one. */
    private fun play(channel: XtLiveStream) {
        val sameLive = playingChannel?.streamId == channel.streamId
        // Re-playing the channel that is already live keeps the now/next programs. Only a channel
        // change or leaving catch-up clears them.
        if (catchupProgram != null || !sameLive) {
            nowProgram = null
            nextProgram = null
        }
        catchupProgram = null
        noteTune(channel)
        playingChannel = channel
        // Every start bumps the token, even for the same channel, so an observer restarts
        // playback.
        playToken++
    }

    /** Keeps the recall buffer in step with player-driven zaps. */
    private fun noteTune(channel: XtLiveStream) {
        recall.onTune(channel)
        previousChannel = recall.previous
    }

    fun playPrevious(): Boolean {
        val prev = recallChannel ?: return false
        play(prev)
        return true
    }

    /** Recent-channel quick-list rows, without hidden or locked channels. */
    val recentQuickList: List<XtLiveStream>
        get() = RecentQuickList.rows(recentChannels, playingChannel?.streamId, {
            isHidden(it) || isLockedAndMasked(it)
        })

    /** Tunes a recent channel; hidden channels never play. */
    fun playRecent(channel: XtLiveStream) {
        if (isHidden(channel)) return
        play(channel)
    }

    /** Live edge: a catch-up session ends and the channel carries on live. */
    fun watchLive() {
        val channel = playingChannel ?: return
        if (catchupProgram != null) play(channel)
    }

    /** Plays [channel] AT the selected guide cell's time via catch-up.
     *  Session-only: surf away and the channel restarts live. */
    fun playCatchup(channel: XtLiveStream, program: EpgProgram) {
        // Checked against the current time, so a program outside the catch-up window shows a
        // message and the current playback is left untouched.
        if (!canCatchup(channel, program, System.currentTimeMillis())) {
            actionMessage = "This program is no longer available for catch-up"
            return
        }
        catchupProgram = program
        noteTune(channel)
        playingChannel = channel
        nowProgram = program
        nextProgram = null
        playToken++
    }

    fun clearPlaying() {
        // Drop the catch-up program too, so a stale marker never outlives the channel.
        catchupProgram = null
        playingChannel = null
        // Bump on clear too.
        playToken++
    }

    private fun loadScheduledRecordings() {
        val src = source ?: return
        // Only the latest load may publish. A failed load keeps the previous map.
        scheduledJob?.cancel()
        scheduledJob = viewModelScope.launch {
            when (val r = outcomeOf { ScheduledRecordingsLoader(src).load() }) {
                is Outcome.Ok -> {
                    val byChan = mutableMapOf<Int, MutableList<ScheduledRecording>>()
                    for (rec in r.value) {
                        byChan.getOrPut(rec.channelId) { mutableListOf() }.add(rec)
                    }
                    scheduledByChannel = byChan
                }
                is Outcome.Err -> Unit
            }
        }
    }

    /** True when [streamId]'s cached guide is fresh enough to skip the fetch. An EMPTY
     *  guide ASKS AGAIN after [EMPTY_GUIDE_TTL_MS] (30 min); revisits inside the TTL stay
     *  cache-only, so an EPG-less channel scrolling past every second can't hammer the EPG.
     *  A non-empty guide stays fresh for [GUIDE_FRESH_TTL_MS] (10 min) or while it covers
     *  the next ~4h. */
    fun guideEpgFresh(streamId: Int): Boolean {
        val progs = guideEpg[streamId] ?: return false
        // A missing timestamp (a refresh removed it) makes the guide stale, however far it reaches.
        val age = System.currentTimeMillis() - (guideEpgAt[streamId] ?: return false)
        if (progs.isEmpty()) return age < EMPTY_GUIDE_TTL_MS // hammer-guard; TTL, not forever
        // Past the fresh TTL, re-pull while the cache ends before ~4h from now, so
        // "Tonight" can't silently hide a live program in the uncovered window.
        return age < GUIDE_FRESH_TTL_MS ||
            progs.last().stopMs > System.currentTimeMillis() + GUIDE_EDGE_WINDOW_MS
    }

    /** Upsert with FIFO eviction at [GUIDE_EPG_CACHE_MAX], stamping when cached. */
    private fun storeGuideEpg(streamId: Int, progs: List<EpgProgram>) {
        if (!guideEpg.containsKey(streamId)) {
            guideEpgOrder.addLast(streamId)
        }
        guideEpg[streamId] = progs
        guideEpgAt[streamId] = System.currentTimeMillis()
        // A stream that is stored again keeps its first queue position, so eviction follows first
        // insertion, not recent use. Failure and retry state for evicted streams is left in place.
        while (guideEpgOrder.size > GUIDE_EPG_CACHE_MAX) {
            val evict = guideEpgOrder.removeFirst()
            guideEpg.remove(evict)
            guideEpgAt.remove(evict)
        }
    }

    /** The guide data changed externally: every cached, failed and in-flight stream's
     *  guide is stale. Purge + demand-refetch WITHOUT awaiting (each fetch runs on a
     *  coroutine). */
    internal fun onExternalGuideUpdated(affected: Set<Int>) {
        extraEpgReady = true
        // Also refresh channels whose edit was QUEUED this session.
        val ids = pendingEpgEdits.toList().also { pendingEpgEdits.clear() }
        // Merge cached, failed, in-flight and queued-edit streams so each is purged and refetched
        // once.
        val stale = (guideEpg.keys + guideEpgFails.keys + guideInFlight + ids).distinct()
        stale.forEach { sid ->
            guideEpgAt.remove(sid); guideEpgRetryAt.remove(sid); guideEpgFails.remove(sid)
            // Removing the id from guideInFlight first lets requestGuideEpg start a new fetch.
            // Without that, the in-flight guard would return early.
            guideInFlight.remove(sid); requestGuideEpg(sid)
        }
    }

    /** Re-requests the guides an offline edit's deferred apply just landed on, so the guide
     *  repaints with the exact result. [landed] = the stream ids the apply wrote; only those
     *  are re-requested. Empty [landed] = fallback: re-request all cached, pending and
     *  in-flight streams. */
    internal fun onGuideIngested(landed: Set<Int>) {
        var stale = (guideEpg.keys + guideEpgPending + guideInFlight).distinct()
        // Empty [landed] skips the filter and refreshes everything in the candidate set.
        if (landed.isNotEmpty()) stale = stale.filter { it in landed }
        stale.forEach { sid ->
            guideEpgAt.remove(sid); guideEpgRetryAt.remove(sid); guideEpgFails.remove(sid)
            guideInFlight.remove(sid); guideEpgPending.remove(sid); requestGuideEpg(sid)
        }
    }

    /** EPG for one channel, fetched on demand. */
    fun requestGuideEpg(streamId: Int) {
        val src = source ?: return
        if (guideEpgFresh(streamId)) return
        // add() returns false when a fetch is already running for this stream, so repeated
        // requests while scrolling start only one fetch.
        if (!guideInFlight.add(streamId)) return
        // BACKOFF: this stream already failed — wait out the cooldown before asking
        // again, so paging/zapping can't hammer the provider.
        if (System.currentTimeMillis() < (guideEpgRetryAt[streamId] ?: 0L)) {
            // Leave the in-flight set on a backoff skip, or later requests after the cooldown
            // would be refused as duplicates.
            guideInFlight.remove(streamId); return
        }
        // MONOTONIC REQUEST GENERATION: a refresh may supersede an in-flight fetch;
        // only the latest generation may store a result or clear bookkeeping.
        val gen = (guideEpgReqGen[streamId] ?: 0) + 1
        guideEpgReqGen[streamId] = gen
        viewModelScope.launch {
            val live = when (val r = outcomeOf { GuideProgramsLoader(src, streamId).load() }) {
                is Outcome.Ok -> r.value
                is Outcome.Err -> null
            }
            // A refresh that started a newer request while this one ran wins. This result is
            // dropped and the newer request owns guideInFlight and the failure bookkeeping.
            if (guideEpgReqGen[streamId] != gen) return@launch // superseded by a newer fetch
            if (live != null) {
                storeGuideEpg(streamId, live)
                guideEpgFails.remove(streamId); guideEpgRetryAt.remove(streamId)
                guideEpgPending.remove(streamId); guideInFlight.remove(streamId)
            } else {
                // If an edit is still pending, keep the guide pending; otherwise count the
                // failure and back off before the next request.
                val pending = outcomeOf { src.guideIngesting() }.getOrNull() == true
                if (pending) {
                    guideEpgPending.add(streamId)
                } else {
                    guideEpgPending.remove(streamId)
                    val fails = guideEpgFails[streamId] ?: 0
                    guideEpgFails[streamId] = fails + 1
                    // Backoff doubles per earlier failure, with the shift capped at 5 and the
                    // result at GUIDE_RETRY_MAX_MS: 15s, 30s, 60s, 120s, 240s, then 300s from the
                    // sixth failure on instead of 480s.
                    val backoff = (GUIDE_RETRY_BASE_MS shl fails.coerceIn(0, 5)).coerceAtMost(GUIDE_RETRY_MAX_MS)
                    guideEpgRetryAt[streamId] = System.currentTimeMillis() + backoff
                }
                guideInFlight.remove(streamId) // MUST clear on failure or the guide cell sticks on "loading" forever
            }
        }
    }

    /** Feed one playback tick. A channel change re-arms the counter; catch-up never counts.
     * Returns false once no more ticks are needed for the current playback. */
    fun onRecentTick(playing: Boolean, elapsedMs: Long): Boolean {
        if (isCatchup) return false
        // Captured so the write below can tell whether this playback is still the armed one when
        // it completes.
        val token = playToken
        // No channel yet: keep ticking, since nothing can be recorded.
        val channel = playingChannel ?: return true
        // A new play token means a new playback, so the played time and the recording flags start
        // over.
        if (recentArmedToken != token) {
            recentArmedToken = token
            recentPlayedMs = 0L; recentRecorded = false; recentRecording = false
        }
        if (recentRecorded) return false
        // Paused time is not counted, but ticks are still wanted.
        if (!playing) return true
        // With 1,000 ms ticks, the 15th playing tick reaches 15,000 ms and triggers the write.
        recentPlayedMs += elapsedMs
        if (recentPlayedMs >= RECENT_MIN_WATCHED_MS && !recentRecording) {
            // Blocks a second write while one is in flight; ticks keep returning true until it
            // succeeds.
            recentRecording = true
            // The order is taken when the threshold is crossed, before the write starts, so it
            // follows the order channels qualified rather than the order their writes finish.
            val lastOrder = graph.prefs.nextLastChannelOrder()
            viewModelScope.launch {
                val recorded = runCatching {
                    graph.recentChannels.record(RecentChannel(
                        accountKey = accountKey, streamId = channel.streamId,
                        name = channel.name, logo = channel.streamIcon, num = channel.num,
                        tvArchive = channel.tvArchive, categoryId = channel.categoryId,
                        lastWatchedAt = graph.syncClock.now(),
                    ))
                }.isSuccess
                if (recorded) {
                    // A failure here must not undo the already-recorded entry.
                    runCatching {
                        graph.prefs.setLastChannel(accountKey, channel.streamId, lastOrder)
                    }
                }
                // Only clear the current attempt; a replacement channel may already be armed.
                if (recentArmedToken == token) {
                    // A failed write leaves recentRecorded false, so the next playing tick
                    // retries: the played time stays at or above the threshold.
                    if (recorded) recentRecorded = true
                    recentRecording = false
                }
            }
        }
        return true
    }

    /** True when [channel] can be watched back. */
    fun hasCatchup(channel: XtLiveStream): Boolean = source?.hasCatchup(channel) == true

    /** The earliest moment on [program]'s channel that can still be played back. */
    fun catchupWindowStartMs(program: EpgProgram): Long =
        source?.catchupWindowStartMs(program) ?: program.startMs

    /** True while [program] can be played back on [channel] at [nowMs]. */
    fun canCatchup(channel: XtLiveStream, program: EpgProgram, nowMs: Long): Boolean =
        source?.canCatchup(channel, program, nowMs) == true

    /** Loads a channel's catch-up programs from the current source. */
    fun loadCatchupList(channel: XtLiveStream) {
        val src = source ?: return
        if (!src.hasCatchup(channel)) return
        catchupChannel = channel
        // Cleared first so the previous channel's programs are never shown under this channel.
        catchupList = emptyList()
        catchupListError = null
        catchupListLoading = true
        catchupJob?.cancel()
        catchupJob = viewModelScope.launch {
            when (val r = outcomeOf { CatchupProgramsLoader(src, channel).load() }) {
                is Outcome.Ok -> {
                    // A later call for another channel replaces catchupChannel, so a stale result
                    // is dropped.
                    if (catchupChannel?.streamId == channel.streamId) {
                        catchupList = catchupRows(r.value, System.currentTimeMillis())
                    }
                }
                is Outcome.Err -> {
                    if (catchupChannel?.streamId == channel.streamId) {
                        catchupList = emptyList()
                        catchupListError = "Couldn't load catch-up programs. Close this list and try again."
                    }
                }
            }
            // Only the load for the shown channel may end its loading state.
            if (catchupChannel?.streamId == channel.streamId) {
                catchupListLoading = false
            }
        }
    }

    /** Asks the source to record [program] on [channel]; surfaces a clear message. */
    fun record(channel: XtLiveStream, program: EpgProgram) {
        val src = source ?: return
        viewModelScope.launch {
            val outcome: RecordOutcome? = run {
                val r = outcomeOf { RecordScheduler(src, channel, program).run() }
                when (r) {
                    is Outcome.Ok -> r.value
                    is Outcome.Err -> null
                }
            }
            // A failed call and a result without a message both fall back to this text.
            actionMessage = outcome?.message ?: "Recording isn't available for this account."
            // Only a successful request refreshes the scheduled recordings, after a 1,500 ms wait.
            if (outcome?.ok == true) {
                delay(1500L)
                loadScheduledRecordings()
            }
        }
    }

    fun clearActionMessage() { actionMessage = null }

    // --- Playback page: Reminders ------------------------------------------

    /**
     * Saves a reminder for [program] on [channel] and reports whether its alerts can be delivered.
     */
    fun addReminder(channel: XtLiveStream, program: EpgProgram, onSaved: () -> Unit) {
        viewModelScope.launch {
            try {
                graph.epgReminders.add(
                    EpgReminder(
                        accountKey = accountKey,
                        streamId = channel.streamId,
                        channelName = channel.name,
                        title = program.title,
                        startMs = program.startMs,
                        stopMs = program.stopMs,
                        categoryId = channel.categoryId.ifBlank { selectedCategoryId?.takeUnless {
                            // The channel's own category is preferred. Otherwise the selected
                            // category is used unless it is the search pseudo-category, and if
                            // there is none the result is empty.
                            it == "__search__"
                        }.orEmpty() },
                    ),
                )
                // Notification permission is checked before exact alarms, so only the first
                // missing one is reported.
                actionMessage = when {
                    !EpgReminderDelivery.notificationsAllowed(graph.appContext) ->
                        "Reminder saved. Enable notifications for alerts outside ${graph.appContext.getString(R.string.app_name)}."
                    !EpgReminderDelivery.exactAllowed(graph.appContext) ->
                        "Reminder saved. Enable timely background reminders in this menu to avoid delayed alerts."
                    else -> "Reminder saved for two minutes before the show."
                }
                // Runs only after the reminder was saved.
                onSaved()
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: IllegalArgumentException) {
                // This exception's message is shown as it stands.
                actionMessage = cause.message
            } catch (_: Exception) {
                actionMessage = "Couldn't save the reminder. Please try again."
            }
        }
    }

    fun removeReminder(id: String, generation: String) {
        viewModelScope.launch {
            try {
                graph.epgReminders.dismiss(id, generation)
                actionMessage = "Reminder removed"
            } catch (cancelled: CancellationException) {
                // Rethrown so cancellation is not reported as a failed removal.
                throw cancelled
            } catch (e: Exception) {
                actionMessage = "Couldn't remove the reminder. Please try again."
            }
        }
    }

    fun setChannelPictureMode(streamId: Int, mode: PictureMode) {
        viewModelScope.launch {
            try {
                graph.prefs.setChannelPictureMode(accountKey, streamId, mode)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                actionMessage = "Couldn't save picture size. Please try again."
            }
        }
    }

    suspend fun awaitEngineConfig() {
        engineConfigLoaded.await()
    }

    /** Mirror local truth ahead of the disk echo. */
    internal fun mirror(cfg: EngineConfig) {
        // Shown at once, ahead of the stored value, so the UI doesn't wait for the disk.
        engineConfig = cfg
        mirrorGeneration++
    }

    /** Queue one write under the write lock, then re-read the stored config once all writes are done. */
    private fun persist(write: suspend () -> Unit) {
        // Counted before launching, so a second persist call made before this coroutine runs still
        // holds off the re-read; viewModelScope runs on the main dispatcher, so the counter
        // changes on one thread.
        pendingWrites++
        viewModelScope.launch {
            try {
                try {
                    engineWrites.withLock { write() }
                } catch (cancelled: CancellationException) {
                    // Rethrown so cancellation of the scope is not reported as a failed save.
                    throw cancelled
                } catch (e: Exception) {
                    showMessage("Couldn't save the player setting")
                }
            } finally {
                pendingWrites--
                // Re-seed only once every write has landed, and only if the mirror stands.
                if (pendingWrites == 0 && isActive) {
                    // Captured before the suspending read; a mirror during the read bumps the
                    // generation, and the result is then dropped.
                    val generation = mirrorGeneration
                    // A failed read leaves the mirrored config as it is.
                    runCatching { graph.engineOverrides.config(accountKey).first() }
                        .onSuccess { cfg ->
                            if (pendingWrites == 0 && mirrorGeneration == generation) {
                                // This also bumps the generation, so an older read-back still in
                                // flight is dropped.
                                mirror(cfg)
                            }
                        }
                }
            }
        }
    }

    val accountEngine: String get() = engineConfig.accountDefault

    /** A channel's exact override -- null when the channel has none. */
    fun channelEngine(streamId: Int): String? = engineConfig.channels[streamId.toString()]

    /** The stamped last-known-good record for this channel, when one exists. */
    fun autoMemory(streamId: Int): AutoMemory? = engineConfig.auto[streamId.toString()]

    /** Memory counts only while its stamp still matches the current engine stamp. */
    fun hasValidMemory(streamId: Int): Boolean = autoMemory(streamId)?.stamp == engineStamp

    // Engine choice per channel: a manual per-stream override
    // (config.channels), the account engine, and the automatic VLC
    // memory (config.auto).
    val engineStamp: String get() = EngineStamp.live(Build.FINGERPRINT, "1.7.1") // this device build and app version

    /**
     * Precedence: the manual per-stream choice, then the account engine, then the remembered VLC;
     * the memory shows only when neither of the others is set.
     */
    fun channelEngineLabel(channel: XtLiveStream): String {
        val forced = channelEngine(channel.streamId) // manual per-stream
        if (forced == "vlc") return "Player: VLC"
        if (forced == "exo") return "Player: ExoPlayer"
        val line = accountEngine // account engine
        if (line == "vlc") return "Player: Auto (line: VLC)"
        if (line == "exo") return "Player: Auto (line: ExoPlayer)"
        if (hasValidMemory(channel.streamId)) return "Player: Auto (VLC remembered)" // automatic memory
        return "Player: Auto"
    }

    /**
     * A stream never edited reads 0. Counts live only in this ViewModel and restart from 0 with
     * it.
     */
    fun engineEdits(streamId: Int): Int = engineEditsByStream[streamId] ?: 0
    private fun noteEngineEdit(streamId: Int) {
        engineEditsByStream[streamId] = engineEdits(streamId) + 1
    }

    /** Manual per-stream override (value: exo | vlc | auto). Persistent
     *  on this install; reloads the channel if it is the one playing. */
    fun setChannelEngine(channel: XtLiveStream, value: String) {
        val id = channel.streamId
        val v = EngineChoice.normalize(value)
        val key = id.toString()
        // Bumped before mirroring and persisting, so any rememberAutoVlc armed earlier sees a
        // different generation and records nothing.
        noteEngineEdit(id) // A human acted: the automatic memory aborts.
        // "auto" drops the per-stream key so the account engine and memory decide again; only a
        // "vlc" choice keeps the stream's automatic memory.
        mirror(
            engineConfig.copy(
                channels = if (v == "auto") engineConfig.channels - key else engineConfig.channels + (key to v),
                // Any choice other than VLC discards the stream's
                // automatic VLC memory.
                auto = if (v == "vlc") engineConfig.auto else engineConfig.auto - key,
            ),
        )
        persist { graph.engineOverrides.setChannel(accountKey, id, v) }
        showMessage(
            when (v) {
                "vlc" -> "${channel.name} will play with VLC"
                "exo" -> "${channel.name} will play with ExoPlayer"
                else -> "Player for ${channel.name} set to Auto"
            },
        )
        // Only the stream on screen is reloaded; the new choice applies to others the next time
        // they start.
        if (playingChannel?.streamId == id) reloadPlaying()
    }

    /**
     * Forces the channel currently playing to be reloaded by bumping the
     * play token.
     */
    fun reloadPlaying() {
        // With nothing playing the token stays unchanged.
        if (playingChannel == null) return
        playToken += 1
    }

    // Automatic memory ------------------------------------------------

    /**
     * Records that the stream needs VLC under the current engine stamp.
     * Skipped when the stream's engine was edited since [editsWhenArmed]
     * was taken, when the stream has a manual override, or when the
     * account engine is ExoPlayer.
     */
    fun rememberAutoVlc(streamId: Int, reason: String, editsWhenArmed: Int) {
        // editsWhenArmed must be read with engineEdits before playback tries VLC; any manual edit
        // since then changes the count and skips the memory.
        if (editsWhenArmed != engineEdits(streamId)) return // A human chose: no memory to record.
        // A manual per-stream override keeps precedence.
        if (channelEngine(streamId) != null) return
        // An explicit ExoPlayer account engine keeps precedence too.
        if (accountEngine == "exo") return
        // The memory carries the current engine stamp, the reason and the time of recording.
        val memory = AutoMemory(engineStamp, reason, System.currentTimeMillis())
        mirror(engineConfig.copy(auto = engineConfig.auto + (streamId.toString() to memory)))
        persist {
            // Checked again when the persisted write runs: an edit landing after the first check
            // keeps the stored memory out, even though the mirror above already shows it.
            AutoVlcMemorizer(editsWhenArmed, this, streamId, memory).run() // (CAS: generation still intact)
        }
    }

    /**
     * Clears the automatic VLC memory for the stream; counts as a manual
     * edit.
     */
    fun forgetAutoVlc(streamId: Int) {
        // Counts as an edit so that a rememberAutoVlc already armed for this stream aborts instead
        // of writing the memory back.
        noteEngineEdit(streamId) // Manual intent.
        mirror(engineConfig.copy(auto = engineConfig.auto - streamId.toString()))
        persist { graph.engineOverrides.forgetAuto(accountKey, streamId) }
    }

    // EPG mapping (tags: channel.streamId -> tvg-id pinned by the user) -----

    fun showMessage(text: String) {
        actionMessage = text
    }

    /** Whether any extra EPG source is configured. */
    val hasExtraEpg: Boolean get() = extraEpgConfig.sources.isNotEmpty()

    /** The tvg-id pinned for the stream, or empty. */
    fun currentEpgTag(streamId: Int): String =
        extraEpgConfig.tags[streamId.toString()].orEmpty()

    /**
     * Loads the channel list of the extra EPG sources (empty on failure).
     * At most one load runs at a time.
     */
    fun loadEpgChannels() {
        // The flag is set before launching, so a second call made before the first load ends
        // returns here.
        if (epgChannelsLoading) return
        epgChannelsLoading = true
        viewModelScope.launch {
            try {
                epgChannels = graph.extraEpgClient.channels(extraEpgConfig.sources)
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so it is not taken for a failed load; the finally block
                // still clears the flag.
                throw cancelled
            } catch (_: Exception) {
                // Any other failure leaves an empty list rather than the previous sources'
                // channels.
                epgChannels = emptyList()
            } finally {
                epgChannelsLoading = false
            }
        }
    }

    /** Sets (blank = removes) the channel's tvg-id and updates the grid. */
    fun setEpgTag(channel: XtLiveStream, tvgId: String) {
        viewModelScope.launch {
            graph.extraEpgStore.setTag(accountKey, channel.streamId, tvgId)
            // Reached only after setTag returns; if it throws, nothing is marked, bumped or
            // refetched.
            pendingEpgEdits.add(channel.streamId)
            graph.bumpExtraEpg()
            // Refetch the stream's guide so the new tag is used; failures are ignored.
            source?.let { runCatching { it.guideEpg(channel.streamId, 1) } }
            showMessage(if (tvgId.isBlank()) "EPG match cleared" else "EPG updated for ${channel.name}")
        }
    }

    // DVR ---------------------------------------------------------------

    /** The current recording of [streamId], or null. */
    fun activeRecordingFor(streamId: Int): RecordingManager.Active? =
        graph.recorder.activeFor(accountKey, streamId)

    /** The schedule on [streamId] starting at [startMs], if one exists in [dvrSchedules]. */
    fun dvrScheduleFor(streamId: Int, startMs: Long): DvrSchedule? =
        dvrSchedules.firstOrNull { it.streamId == streamId && it.startMs == startMs }

    /** Start times of every program currently scheduled to record on [streamId]. */
    fun dvrScheduledStarts(streamId: Int): Set<Long> =
        dvrSchedules.filter { it.streamId == streamId }.map { it.startMs }.toSet()

    /**
     * Schedules a background recording of [program] on [channel] through the DVR
     * scheduler. Reports the timer's time window (plus a hint when on-time
     * scheduling isn't allowed) as the action message, then calls [onSaved].
     * For a program on air it records now instead.
     */
    fun scheduleRecording(channel: XtLiveStream, program: EpgProgram, onSaved: () -> Unit) {
        val now = System.currentTimeMillis()
        // Programs that already started are never scheduled. One still on air is recorded now, and
        // one that has ended only produces a message.
        if (program.startMs <= now) {
            if (program.stopMs > now) recordNow(channel, program) else {
                actionMessage = "This program has already ended."
            }
            return
        }
        val schedule = DvrSchedule(
            accountKey = accountKey,
            accountName = source?.displayName.orEmpty(),
            channel = channel,
            title = program.title,
            startMs = program.startMs,
            stopMs = program.stopMs,
            postPadMs = 60_000L * postPadMin,
        )
        viewModelScope.launch {
            try {
                graph.dvrScheduler.schedule(schedule)
                val fmt = java.text.SimpleDateFormat("h:mm a", java.util.Locale.getDefault())
                val window = "${fmt.format(java.util.Date(schedule.windowStartMs))} to " +
                    fmt.format(java.util.Date(schedule.windowEndMs))
                // When exact scheduling isn't allowed, the message carries a hint instead of the
                // title.
                val proof = if (!EpgReminderDelivery.exactAllowed(graph.appContext)) {
                    "Recording scheduled ($window). Allow on-time scheduled recordings " +
                        "in this menu so it starts reliably."
                } else {
                    "Recording scheduled: ${program.title.ifBlank { channel.name }}, $window"
                }
                actionMessage = proof
                onSaved()
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation, such as the ViewModel being cleared, is not
                // reported as a scheduling failure.
                throw e
            } catch (e: IllegalArgumentException) {
                // The scheduler's validation message is shown to the user as is.
                actionMessage = e.message
            } catch (e: Exception) {
                actionMessage = "Couldn't schedule the recording. Please try again."
            }
        }
    }

    /** Cancels a scheduled recording, or stops one in progress. */
    fun cancelScheduledRecording(schedule: DvrSchedule) {
        viewModelScope.launch {
            try {
                graph.dvrScheduler.cancel(schedule.id)
                // Status comes from the schedule as passed in, so it reflects the state before
                // cancelling.
                actionMessage = if (schedule.status == DvrScheduleStatus.RECORDING) {
                    "Stopping recording of ${schedule.channel.name}…"
                } else {
                    "Scheduled recording cancelled"
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation is not shown as a failed cancel.
                throw e
            } catch (e: Exception) {
                actionMessage = "Couldn't cancel the scheduled recording. Please try again."
            }
        }
    }

    /**
     * Records [airing] on [channel] — or, when it's null, what's on now on the
     * playing channel. A still-running airing ends the recording at its padded
     * end; otherwise it runs until stopped. The outcome lands in [actionMessage].
     */
    fun recordNow(channel: XtLiveStream, airing: EpgProgram?) {
        // The playing channel's current program is used only when recording that same channel
        // live, not in catch-up. Otherwise the recording has no title and no planned end.
        val program = airing ?: nowProgram?.takeIf {
            playingChannel?.streamId == channel.streamId && !isCatchup
        }
        val now = System.currentTimeMillis()
        // If the airing is still running, stop at its end plus the post-padding.
        val autoStopMs =
            program?.takeIf { it.stopMs > now }?.let { it.stopMs + postPadMin * 60_000L } ?: 0L
        val request = RecordingManager.Request(
            accountKey = accountKey,
            accountName = source?.displayName.orEmpty(),
            channel = channel,
            title = program?.title.orEmpty(),
            plannedEndAt = autoStopMs,
        )
        // Shown at once and then replaced by the start result.
        actionMessage = "Starting recording…"
        viewModelScope.launch {
            actionMessage = when (val started = graph.recorder.start(request)) {
                is Outcome.Ok -> if (autoStopMs > 0) {
                    val end = java.text.SimpleDateFormat("h:mm a", java.util.Locale.getDefault())
                        .format(java.util.Date(autoStopMs))
                    "Recording ${channel.name} until $end"
                } else {
                    "Recording ${channel.name} until you stop it"
                }
                is Outcome.Err -> started.message
            }
        }
    }

    /** Stops an in-progress recording. */
    fun stopRecording(active: RecordingManager.Active) {
        actionMessage = "Stopping recording of ${active.request.channel.name}…"
        viewModelScope.launch {
            try {
                graph.dvrScheduler.stopRecording(active.id)
            } catch (e: CancellationException) {
                // Rethrown so cancellation is not reported as a failed stop.
                throw e
            } catch (e: Exception) {
                actionMessage = "Couldn't stop the recording of ${active.request.channel.name}. " +
                    "Please try again."
            }
        }
    }

    /** Refreshes the source's streams, then bumps the play token so the player reloads. */
    fun retryPlaying() {
        // With nothing playing there is nothing to reload.
        if (playingChannel == null) return
        viewModelScope.launch {
            source?.refreshStreams()
            // Bumped only after the refresh finishes, so the reload sees the refreshed streams.
            // With no source, only the token changes.
            playToken = playToken + 1
        }
    }

    /** Zaps to the next (+1) / previous (-1) playable channel in [activeChannels]. */
    fun zap(delta: Int) {
        val n = activeChannels.size
        if (n == 0) return
        val unlocked = graph.parentalSession.unlocked.value
        // While the parental session is unlocked, no channel counts as blocked.
        val isBlocked: (Int) -> Boolean = { isLocked(activeChannels[it]) && !unlocked }
        // With nothing playing, the search starts from the last index when stepping forward and
        // from the first when stepping back.
        val fallback = if (delta >= 0) n - 1 else 0
        val next = when {
            playingIndex < 0 -> ParentalPolicy.nextPlayable(n, fallback, delta, isBlocked)
            else -> ParentalPolicy.nextPlayable(n, playingIndex, delta, isBlocked)
        } ?: return
        play(activeChannels[next])
    }

    // Set when the screen is entered through a deep link; cleared when the tune fails.
    private suspend fun tuneTo(catId: String?, streamId: Int, catchup: EpgProgram? = null) {
        val src = source ?: return
        if (streamId <= 0) return

        // Cancel any in-flight category load before loading the target category.
        selectedCategoryId = catId
        activeChannels = emptyList()
        error = null
        categoryLoading = true

        categoryJob?.cancel()
        // The category loads inside the caller's coroutine, so the tune waits for it and
        // categoryJob does not track it.
        val categoryResult = outcomeOf {
            when (catId) {
                "__favorites__" -> toFavoriteStreams(graph.favorites.channels.first())
                "__recent__" -> toRecentStreams(graph.recentChannels.channels.first().filter { it.accountKey == accountKey })
                else -> src.channels(catId)
            }
        }
        val categoryChannels = when (categoryResult) {
            is Outcome.Ok -> categoryResult.value
            is Outcome.Err -> {
                error = categoryResult.message
                categoryLoading = false
                enteredByDeepLink = false
                return
            }
        }

        val channels = visibleChannels(categoryChannels)
        activeChannels = channels
        categoryLoading = false

        val target = channels.firstOrNull { it.streamId == streamId } ?: run {
            error = "Channel not found in this playlist"
            enteredByDeepLink = false
            return
        }

        // Catch-up availability is judged against the current wall-clock time.
        if (catchup != null && !canCatchup(target, catchup, System.currentTimeMillis())) {
            error = "This program is no longer available for catch-up"
            enteredByDeepLink = false
            return
        }

        if (catchup != null) playCatchup(target, catchup) else play(target)

        // Guide data is prefetched for the first 10 channels only.
        channels.take(10).forEach { requestGuideEpg(it.streamId) }
    }

    fun selectCategory(categoryId: String?, prefetchEpg: Boolean = false, force: Boolean = false) {
        hasSelectedCategory = true
        // A pending favorite move only applies within its category, so it is abandoned on
        // switching.
        if (movingStreamId != null && categoryId != selectedCategoryId) abandonFavoriteMove()

        // Favorites and recent come from lists already held in memory, so no load job starts and
        // any running one is cancelled.
        if (categoryId == "__favorites__") {
            selectedCategoryId = categoryId
            categoryJob?.cancel()
            categoryLoading = false
            activeChannels = favoriteChannels
            error = if (favoriteChannels.isEmpty()) "No favorite channels yet" else null
            if (prefetchEpg) {
                favoriteChannels.take(10).forEach { requestGuideEpg(it.streamId) }
            }
            recheckCatalogArchive()
            return
        }

        if (categoryId == "__recent__") {
            selectedCategoryId = categoryId
            categoryJob?.cancel()
            categoryLoading = false
            activeChannels = recentChannels
            error = if (recentChannels.isEmpty()) "No recently watched channels yet" else null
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
        selectedCategoryId = categoryId
        activeChannels = emptyList()
        error = null
        categoryLoading = true

        categoryJob?.cancel()
        categoryJob = viewModelScope.launch {
            when (val r = outcomeOf { src.channels(categoryId) }) {
                is Outcome.Ok -> {
                    // A newer selection may have replaced the category while this load ran, so
                    // stale results are dropped instead of overwriting the current list.
                    if (selectedCategoryId == categoryId) {
                        val channels = visibleChannels(r.value)
                        activeChannels = channels
                        if (channels.isEmpty()) error = "No channels in this category"
                        if (prefetchEpg) channels.take(10).forEach { requestGuideEpg(it.streamId) }
                    }
                }
                is Outcome.Err -> {
                    if (selectedCategoryId == categoryId) {
                        activeChannels = emptyList()
                        error = r.message
                    }
                }
            }
            // Only the load for the current category clears the spinner; a newer load keeps its
            // own loading state.
            if (selectedCategoryId == categoryId) categoryLoading = false
        }
    }

    fun search(rawQuery: String): Boolean {
        val q = rawQuery.trim()
        // A blank query returns false and leaves the current list and state untouched.
        if (q.isEmpty()) return false
        val src = source ?: return false
        // This sentinel marks search mode; the stale-result check tests for it.
        selectedCategoryId = "__search__"
        searchQuery = q
        activeChannels = emptyList()
        error = null
        categoryLoading = true
        // Cancelling the previous search keeps an older, slower request from finishing after this
        // one.
        categoryJob?.cancel()
        categoryJob = viewModelScope.launch {
            // The query is captured so the result checks compare it with whatever [searchQuery]
            // holds when they land.
            val local = q
            // Results are only applied while this search is still the one shown.
            val stillCurrent =
                { selectedCategoryId == "__search__" && searchQuery == local }
            val filter: ((XtLiveStream) -> Boolean)? =
                if (hiddenRefs.isEmpty() && hiddenCategoryRefs.isEmpty())
                    null
                else
                    { c: XtLiveStream -> !isHidden(c) }
            when (val r = outcomeOf {
                src.searchChannels(
                    local,
                    SEARCH_MAX_RESULTS,
                    filter,
                )
            }) {
                is Outcome.Ok -> if (stillCurrent()) {
                    activeChannels = r.value
                    // An empty result is shown through [error], but loading still ends.
                    error = if (r.value.isEmpty()) "No channels match “$local”" else null
                    categoryLoading = false
                }
                is Outcome.Err -> if (stillCurrent()) {
                    error = r.message
                    categoryLoading = false
                }
            }
        }
        return true
    }

    /** True once an EPG fetch for [streamId] has succeeded or failed at least once. */
    fun guideEpgTried(streamId: Int): Boolean =
        streamId in guideEpg || (guideEpgFails[streamId] ?: 0) > 0

    /** Removes a registered device from the playing source's account. Returns the
     *  error message, or null on success. */
    suspend fun removeRegisteredDevice(uuid: String): String? =
        when (val r = outcomeOf {
            // Thrown inside outcomeOf, so it comes back as the returned message.
            val src = source ?: error("Nothing is playing.")
            src.removeRegisteredDevice(uuid)
        }) {
            is Outcome.Ok -> null
            is Outcome.Err -> r.message
        }

    fun playbackHttp(base: OkHttpClient): OkHttpClient =
        source?.playbackHttp(base) ?: base

    /** The User-Agent to play [url] with: the source's, or a default. */
    fun playbackUserAgent(url: String): String =
        source?.playbackUserAgent(url) ?: "Lavf53.32.100"

    /** The picked source, for the speed test. */
    val speedTestSource: LiveSource? get() = source

    /** URL to measure a channel with: the catch-up URL when a catch-up program is
     *  selected, else the relay URL when [relay] is set and one exists, else the
     *  stream URL. Null when there's no source. */
    suspend fun speedTestUrl(channel: XtLiveStream, relay: Boolean = false): String? {
        val src = source ?: return null
        // A selected catch-up program always decides the result here, even when its URL is null;
        // relay and stream URLs are tried only when no program is selected.
        return catchupProgram?.let { return src.catchupUrl(channel, it) }
            ?: (if (relay) src.relayStreamUrl(channel) else null)
            ?: src.streamUrl(channel)
    }

    /** Resolves the URL to play [channel] with. On failure records the error
     *  message and any device limit, and returns null. */
    suspend fun resolvePlayUrl(channel: XtLiveStream): String? {
        // Both are cleared first so a failure from an earlier attempt never outlives a later
        // success.
        playbackResolutionError = null
        playbackDeviceLimit = null
        // A selected catch-up program plays its archive URL; null falls back to live.
        val program = catchupProgram
        // With no source this is Ok(null), so it returns null without recording any error.
        return when (val resolved = outcomeOf { program?.let { source?.catchupUrl(channel, it) } ?: source?.streamUrl(channel) }) {
            is Outcome.Ok -> resolved.value
            is Outcome.Err -> {
                playbackResolutionError = resolved.message
                playbackDeviceLimit = resolved.cause as? DeviceLimitException
                null
            }
        }
    }

    /** Whether the picked source supports the relay. */
    val supportsRelay: Boolean get() = source?.supportsRelay == true

    /** Whether the picked source serves HLS live streams. */
    val liveIsHls: Boolean get() = source?.liveIsHls == true

    /** The relay URL for [channel], or null when there is none or resolving fails. */
    suspend fun resolveRelayUrl(channel: XtLiveStream): String? {
        val r = outcomeOf { source?.relayStreamUrl(channel) }
        // A failure and a null URL are both treated as a miss; the error message is dropped.
        val url = (r as? Outcome.Ok)?.value
        DiagLog.d("LiveEngine", "relay resolve ${if (url != null) "HIT" else "MISS"}")
        return url
    }

    /** Fetches the playing channel's schedule and updates the now and next programmes. */
    fun loadEpgForCurrent() {
        val src = source ?: return
        val ch = playingChannel ?: return
        // During catch-up playback the live schedule is not loaded.
        if (catchupProgram != null) { epgLoading = false; return }
        nowProgram = null; nextProgram = null
        epgJob?.cancel()
        epgLoading = true
        epgJob = viewModelScope.launch {
            val r = outcomeOf { CurrentEpgLoader(src, ch).load() }
            when (r) {
                is Outcome.Ok -> {
                    // Guard against a fast channel switch landing a stale schedule.
                    if (playingChannel?.streamId == ch.streamId) {
                        val now = System.currentTimeMillis()
                        // Stop time is exclusive, so a programme ending exactly now is not
                        // current.
                        nowProgram = r.value.firstOrNull { now in it.startMs until it.stopMs }
                        nextProgram = r.value.firstOrNull { it.startMs > now }
                    }
                }
                is Outcome.Err -> Unit
            }
            // Only the load for the still-playing channel clears the flag, because a newer load
            // owns it otherwise. On error the programmes stay null.
            if (playingChannel?.streamId == ch.streamId) epgLoading = false
        }
    }

    private companion object {
        /** Playback time, in milliseconds, before a channel enters "Recently watched". */
        const val RECENT_MIN_WATCHED_MS = 15_000L
        /**
         * 15000 ms is 15 seconds.
         */
        const val RECENT_DWELL_MS = 15000L
        /**
         * 120 seconds is 2 minutes. The unit is seconds, unlike postPadMin, which is in minutes.
         */
        const val RECORDING_PAD_SEC = 120L
        const val SEARCH_MAX_RESULTS = 500

        // Empty-guide re-ask window: long enough that scrolling past an EPG-less channel
        // stays cache-only, short enough to self-heal a false-empty.
        const val EMPTY_GUIDE_TTL_MS = 30 * 60_000L
        const val GUIDE_FRESH_TTL_MS = 10 * 60_000L
        const val GUIDE_EDGE_WINDOW_MS = 4 * 60 * 60_000L
        const val GUIDE_EPG_CACHE_MAX = 60
        const val GUIDE_RETRY_BASE_MS = 15_000L
        const val GUIDE_RETRY_MAX_MS = 300_000L

        /** Single-threaded IO dispatcher so favorite writes run one at a time, in order. */
        @OptIn(ExperimentalCoroutinesApi::class)
        val favoriteWrites: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1)
    }
}
