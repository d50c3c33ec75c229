package com.solrivia.app.ui.live

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.ViewModel
import com.solrivia.app.AppGraph
import com.solrivia.app.data.categories.CategoryNames
import com.solrivia.app.data.cloudtv.DeviceLimitException
import com.solrivia.app.data.live.LiveSource
import com.solrivia.app.data.xtream.EpgProgram
import com.solrivia.app.data.xtream.XtCategory
import com.solrivia.app.data.xtream.XtLiveStream
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

/**
 * Public state properties have private setters, so the UI can read them but only this class writes
 * them.
 */
class LivePlayerViewModel(
    private val graph: AppGraph,
    private val accountKey: String,
    /** Optional first-channel tune. */
    tune: InitialTune? = null,
) : ViewModel() {

    /** The merged catalog, null until loaded. */
    private var source: LiveSource? = null

    private var enteredByDeepLink = false

    var categories by mutableStateOf<List<XtCategory>>(emptyList())
        private set

    /** All categories, unfiltered. */
    private var loadedCategories: List<XtCategory> = emptyList()

    private var categoryNames: CategoryNames? = null

    var activeChannels by mutableStateOf<List<XtLiveStream>>(emptyList())
        private set
    var favoriteChannels by mutableStateOf<List<XtLiveStream>>(emptyList())
        private set
    var recentChannels by mutableStateOf<List<XtLiveStream>>(emptyList())
        private set
    var lockedRefs by mutableStateOf<Set<String>>(emptySet())
        private set
    var hiddenRefs by mutableStateOf<Set<String>>(emptySet())
        private set
    var lockedCategoryRefs by mutableStateOf<Set<String>>(emptySet())
        private set
    var hiddenCategoryRefs by mutableStateOf<Set<String>>(emptySet())
        private set

    /** This session's PIN unlocks. */
    var sessionUnlocked by mutableStateOf<Set<String>>(emptySet())
        private set

    var movingStreamId by mutableStateOf<Int?>(null)
        private set

    /** Favorite channels in last-written order. */
    private var storedFavorites: List<XtLiveStream> = emptyList()

    /** Full-catalog stream archive: stream_id → stream. */
    private var catalogArchive: Map<Int, XtLiveStream> = emptyMap()

    var profilePick by mutableStateOf<String?>(null)
        private set

    /** The current account's display name. */
    private var profileAccountName: String = accountKey

    var selectedCategoryId by mutableStateOf<Int?>(null)
        private set

    /** Channel currently in the player. */
    var playingChannel by mutableStateOf<XtLiveStream?>(null)
        private set

    /** Channel-zap history. */
    private val recall = ChannelRecall()

    /** The previous channel. */
    var previousChannel by mutableStateOf<XtLiveStream?>(null)
        private set

    /* Catch-up / timeshift */

    var catchupProgram by mutableStateOf<EpgProgram?>(null)
        private set

    /** Gates the catch-up UI. */
    var supportsCatchup by mutableStateOf(false)
        private set

    /* DVR */

    var canRecord by mutableStateOf(false)
        private set

    var scheduledByChannel by mutableStateOf<Map<Int, Set<Long>>>(emptyMap())
        private set

    /**
     * The Int-specialised state holder avoids boxing on each change.
     */
    var playToken by mutableIntStateOf(0)
        private set

    var loading by mutableStateOf(false)
        private set
    var categoryLoading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    var nowProgram by mutableStateOf<EpgProgram?>(null)
        private set
    var nextProgram by mutableStateOf<EpgProgram?>(null)
        private set
    var epgLoading by mutableStateOf(false)
        private set

    /* Guide / EPG */

    /** Per-stream guide listings. */
    private val guideEpg: SnapshotStateMap<Int, List<EpgProgram>> = mutableStateMapOf()

    var guideLoad by mutableStateOf(false)
        private set

    /**
     * These guide bookkeeping collections are plain, not snapshot state, so changing them never
     * triggers recomposition. Only guideEpg and guideLoad do.
     */
    private val guideInFlight = mutableSetOf<Int>()
    /**
     * This is Kotlin's ArrayDeque, imported explicitly, not java.util.ArrayDeque.
     */
    private val guideEpgOrder = ArrayDeque<Int>()
    private val guideEpgAt = mutableMapOf<Int, Long>()
    private val guideEpgRetryAt = mutableMapOf<Int, Long>()
    private val guideEpgFails = mutableMapOf<Int, Int>()
    private val guideEpgReqGen = mutableMapOf<Int, Int>()
    private val guideEpgPending = mutableSetOf<Int>()

    /**
     * Starts at -1 while playToken starts at 0, so the two never match before the first update.
     */
    private var recentArmedToken = -1

    var catchupChannel by mutableStateOf<XtLiveStream?>(null)
        private set
    var catchupList by mutableStateOf<List<EpgProgram>>(emptyList())
        private set
    var catchupListLoading by mutableStateOf(false)
        private set
    var catchupListError by mutableStateOf<String?>(null)
        private set

    var actionMessage by mutableStateOf<String?>(null)
        private set

    var engineConfig by mutableStateOf<Map<Int, Int>>(emptyMap())
        private set

    /** Completes once the engine config has been read. */
    private val engineConfigLoaded = CompletableDeferred<Unit>()

    /** Serializes engine config writes. */
    private val engineWrites = Mutex()

    private val engineEditsByStream = mutableMapOf<Int, Int>()

    var extraEpgConfig by mutableStateOf<Map<Int, String>>(emptyMap())
        private set
    var epgChannels by mutableStateOf<List<String>>(emptyList())
        private set
    var epgChannelsLoading by mutableStateOf(false)
        private set
    var extraEpgReady by mutableStateOf(false)
        private set

    /** Streams whose guide edits are still being written. */
    private val pendingEpgEdits = mutableSetOf<Int>()

    /** Recording master switch. */
    var dvrEnabled by mutableStateOf(true)
        private set

    /** Post-record padding minutes. */
    var postPadMin by mutableStateOf(0)
        /**
         * Counted in minutes, unlike RECORDING_PAD_SEC.
         */
        private set

    var recordingIds by mutableStateOf<Set<String>>(emptySet())
        private set
    var dvrSchedules by mutableStateOf<List<String>>(emptyList())
        private set

    var searchQuery by mutableStateOf("")
        private set

    private var recentPlayedMs: Long = 0L
    private var recentRecording = false
    private var recentRecorded = false

    private var catchupJob: Job? = null
    private var categoryJob: Job? = null
    private var epgJob: Job? = null
    private var scheduledJob: Job? = null
    private var favoriteOrderDirty = false
    private var hasSelectedCategory = false
    private var pendingOrder: List<Int>? = null
    private var pendingWrites = 0
    private var playbackResolutionError: String? = null
    private var playbackDeviceLimit: DeviceLimitException? = null
    private var mirrorGeneration = 0

    private companion object {
        /**
         * 15000 ms is 15 seconds.
         */
        const val RECENT_DWELL_MS = 15000L
        /**
         * 120 seconds is 2 minutes. The unit is seconds, unlike postPadMin, which is in minutes.
         */
        const val RECORDING_PAD_SEC = 120L
        const val SEARCH_MAX_RESULTS = 500

        /** Single-threaded IO dispatcher so favorite writes run one at a time, in order. */
        val favoriteWrites: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1)
    }
}
