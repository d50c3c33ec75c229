package com.solrivia.app.ui.live

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solrivia.app.AppGraph
import com.solrivia.app.core.Outcome
import com.solrivia.app.core.outcomeOf
import com.solrivia.app.data.categories.CategoryNames
import com.solrivia.app.data.engine.EngineConfig
import com.solrivia.app.data.epg.ExtraEpgConfig
import com.solrivia.app.data.live.LiveSource
import com.solrivia.app.data.recordings.DvrSchedule
import com.solrivia.app.data.xtream.EpgProgram
import com.solrivia.app.data.xtream.XtCategory
import com.solrivia.app.data.xtream.XtLiveStream
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Live-player state for one account. The optional initial tune is applied once, after categories
 * load, in place of selecting the first category.
 */
class LivePlayerViewModel(
    internal val graph: AppGraph,
    /** Namespaces per-account local state (engine overrides, extra EPG). */
    internal val accountKey: String,
    /** Channel to tune once the categories have loaded (e.g. a recording or deep-link entry). */
    initialTune: InitialTune?,
) : ViewModel() {

    /**
     * Assigned only after the account's source opens; if opening fails it stays unset and reading
     * it throws.
     */
    internal lateinit var source: LiveSource

    /** True when this player was entered with an initial channel to tune. */
    private var enteredByDeepLink: Boolean = initialTune != null

    var categories: List<XtCategory> by mutableStateOf(emptyList())
        internal set

    /** The categories as loaded from the source. Kept so the shown list can be rebuilt when the
     *  followed category names change, without refetching. */
    private var loadedCategories: List<XtCategory> = emptyList()

    internal var categoryNames: CategoryNames = CategoryNames()

    var activeChannels: List<XtLiveStream> by mutableStateOf(emptyList())
        private set
    var favoriteChannels: List<XtLiveStream> by mutableStateOf(emptyList())
        private set
    var recentChannels: List<XtLiveStream> by mutableStateOf(emptyList())
        private set
    var lockedRefs: Set<String> by mutableStateOf(emptySet())
        private set
    var hiddenRefs: Set<String> by mutableStateOf(emptySet())
        private set
    var lockedCategoryRefs: Set<String> by mutableStateOf(emptySet())
        private set
    var hiddenCategoryRefs: Set<String> by mutableStateOf(emptySet())
        private set
    /**
     * Mirrors the shared parental session, so an unlock elsewhere applies here too.
     */
    var sessionUnlocked: Boolean by mutableStateOf(false)
        private set
    var movingStreamId: Int? by mutableStateOf(null)
        private set

    /** Cached raw favorites. */
    internal var storedFavorites: List<XtLiveStream> = emptyList()

    private var catalogArchive: Map<Int, XtLiveStream> = emptyMap()

    var profilePick: Int? by mutableStateOf(null)
        private set

    /** The account's display name. */
    internal var profileAccountName: String = ""

    var selectedCategoryId: String? by mutableStateOf(null)
        private set
    var playingChannel: XtLiveStream? by mutableStateOf(null)
        private set

    // Last-channel recall: one-step previous channel.
    private val recall = ChannelRecall()
    var previousChannel: XtLiveStream? by mutableStateOf(null)
        private set

    var catchupProgram: EpgProgram? by mutableStateOf(null)
        private set
    var supportsCatchup: Boolean by mutableStateOf(false)
        private set

    // Whether the account backend supports recording at all.
    var canRecord: Boolean by mutableStateOf(false)
        private set

    var scheduledByChannel: Map<Int, List<DvrSchedule>> by mutableStateOf(emptyMap())
        private set

    private var playToken: Int by mutableIntStateOf(0)

    // Loading starts true: the source, categories and initial tune all resolve before it flips false.
    var loading: Boolean by mutableStateOf(true)
        private set
    var categoryLoading: Boolean by mutableStateOf(false)
        private set
    var error: String? by mutableStateOf(null)
        internal set

    var nowProgram: EpgProgram? by mutableStateOf(null)
        private set
    var nextProgram: EpgProgram? by mutableStateOf(null)
        private set
    var epgLoading: Boolean by mutableStateOf(false)
        private set

    private val guideEpg: SnapshotStateMap<Int, List<EpgProgram>> = mutableStateMapOf()
    var guideLoad: Int? by mutableStateOf(null)
        private set
    private val guideInFlight: MutableSet<Int> = mutableSetOf()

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
            viewModelScope.launch { profileAccountName = src.accountName() }
            viewModelScope.launch { catalogArchive = src.allStreams().associateBy { it.streamId } }
            viewModelScope.launch { src.warmUp() }
            supportsCatchup = src.supportsCatchup
            canRecord = src.canRecord
            if (src.canRecord) {
                loadScheduledRecordings()
            }
            viewModelScope.launch { graph.recentChannels.prune(accountKey) }
            // A failed category fetch shows an empty list with no error, and then no category gets
            // selected.
            loadedCategories = when (val r = outcomeOf { src.categories() }) {
                is Outcome.Ok -> r.value
                is Outcome.Err -> emptyList()
            }
            categories = shownCategories()
            viewModelScope.launch { graph.categoryNames.refresh(accountKey) }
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
            graph.favorites.channels.collect { favs ->
                storedFavorites = favs.map { it.stream }
                favoriteChannels = storedFavorites
            }
        }

        viewModelScope.launch {
            graph.recentChannels.channels.collect { recents ->
                recentChannels = recents.map { it.stream }
            }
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
            ) { locked, hidden, lockedCats, hiddenCats ->
                listOf(locked, hidden, lockedCats, hiddenCats)
            }.collect { (locked, hidden, lockedCats, hiddenCats) ->
                lockedRefs = locked
                hiddenRefs = hidden
                lockedCategoryRefs = lockedCats
                hiddenCategoryRefs = hiddenCats
            }
        }

        viewModelScope.launch {
            graph.categoryNames.followed.collect { names ->
                categoryNames = names
                // Before the first category load, rebuilding would only produce an empty list. The
                // load path calls shownCategories itself, using whatever names are current by
                // then.
                if (loadedCategories.isNotEmpty()) {
                    categories = shownCategories()
                }
            }
        }

        viewModelScope.launch {
            graph.parentalSession.unlocked.collect { sessionUnlocked = it }
        }
    }

    private val guideEpgOrder = ArrayDeque<Int>()
    private val guideEpgAt: MutableMap<Int, Long> = mutableMapOf()
    private val guideEpgRetryAt: MutableMap<Int, Long> = mutableMapOf()
    private val guideEpgFails: MutableMap<Int, Int> = mutableMapOf()
    private val guideEpgReqGen: MutableMap<Int, Int> = mutableMapOf()
    private val guideEpgPending: MutableSet<Int> = mutableSetOf()
    private var recentArmedToken = -1

    var catchupChannel: XtLiveStream? by mutableStateOf(null)
        private set
    var catchupList: List<EpgProgram> by mutableStateOf(emptyList())
        private set
    var catchupListLoading: Boolean by mutableStateOf(false)
        private set
    var catchupListError: String? by mutableStateOf(null)
        private set
    var actionMessage: String? by mutableStateOf(null)
        private set

    /** The engine config for this account; [engineConfigLoaded] completes once it has been read. */
    var engineConfig: EngineConfig by mutableStateOf(EngineConfig())
        private set
    internal val engineConfigLoaded = CompletableDeferred<Unit>()

    init {
        // If reading the config fails, the default config is emitted so engineConfigLoaded still
        // completes and waiters are never stuck.
        viewModelScope.launch {
            graph.engineOverrides.config(accountKey)
                .catch { emit(EngineConfig()) }
                .collect { config ->
                    engineConfig = config
                    // Only the first call completes the deferred; later emissions just update
                    // engineConfig.
                    engineConfigLoaded.complete(Unit)
                }
        }
    }

    // Serializes engine config writes.
    private val engineWrites = Mutex()
    private val engineEditsByStream: MutableMap<Int, Int> = mutableMapOf()

    var extraEpgConfig: ExtraEpgConfig by mutableStateOf(ExtraEpgConfig())
        private set

    /** Full extra-EPG channel set (`null` = not fetched yet). */
    var epgChannels: List<String>? by mutableStateOf(null)
        private set
    var epgChannelsLoading: Boolean by mutableStateOf(false)
        private set
    var extraEpgReady: Boolean by mutableStateOf(false)
        private set
    private val pendingEpgEdits: MutableSet<Int> = mutableSetOf()

    init {
        viewModelScope.launch {
            // The first emission only restores the stored config; later ones are edits.
            var first = true
            // The first emission sets the ready flag without reapplying the config that was just
            // read. Every later emission is an edit and is applied.
            graph.extraEpgStore.config(accountKey).collect { config ->
                extraEpgConfig = config
                if (first) {
                    first = false
                    extraEpgReady = true
                } else {
                    // Clearing this makes the channel set be fetched again for the new config.
                    epgChannels = null
                    // Launched as a child of this collector so collection isn't blocked while the
                    // config applies. Quick successive edits can therefore apply concurrently.
                    launch { graph.extraEpgStore.apply(accountKey, config) }
                }
            }
        }
    }

    var dvrEnabled: Boolean by mutableStateOf(false)
        private set

    /** Recording post-padding in minutes. */
    var postPadMin: Int by mutableStateOf(2)
        private set

    var recordingIds: Set<Int> by mutableStateOf(emptySet())
        private set

    init {
        viewModelScope.launch {
            graph.recorder.active.collect { active ->
                recordingIds = active.map { it.streamId }.toSet()
            }
        }

        viewModelScope.launch {
            graph.recorder.config.collect { config ->
                dvrEnabled = config.enabled
                postPadMin = config.postPadMin
            }
        }

        viewModelScope.launch {
            graph.recorder.events.collect { message -> actionMessage = message }
        }
    }

    var dvrSchedules: List<DvrSchedule> by mutableStateOf(emptyList())
        private set

    init {
        viewModelScope.launch {
            graph.dvrScheduler.schedules.collect { dvrSchedules = it }
        }
    }

    var searchQuery: String by mutableStateOf("")
        private set
}
