package com.solrivia.app.ui.live

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.input.key.Key
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solrivia.app.AppGraph
import com.solrivia.app.core.Outcome
import com.solrivia.app.core.getOrNull
import com.solrivia.app.core.outcomeOf
import com.solrivia.app.data.categories.CategoryNames
import com.solrivia.app.data.cloudtv.RegisteredDevice
import com.solrivia.app.data.live.LiveSource
import com.solrivia.app.data.parental.CategoryRef
import com.solrivia.app.data.parental.ChannelRef
import com.solrivia.app.data.parental.ParentalPolicy
import com.solrivia.app.data.xtream.XtCategory
import com.solrivia.app.data.xtream.XtLiveStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

const val MULTI_MAX_CELLS = 4

/**
 * Retry n (0-based) waits 2 s, then 5 s, then 10 s. A fourth retry gets null and stops.
 */
val TILE_RETRY_DELAYS_MS = longArrayOf(2_000, 5_000, 10_000)

private const val TILE_RETRY_RESET_MS = 60_000L

/** Parked-slot renewal interval and expiry guard. */
private const val SLOT_RENEW_MS = 300_000L

private const val SLOT_LEASE_GUARD_MS = 540_000L

/** Slot retry interval: at most once a minute. */
private const val SLOT_RETRY_MS = 60_000L

/** Sentinel: slot count unknown. */
private const val UNKNOWN_SLOTS = -1

/** [MultiviewViewModel]'s now-playing poll cadence. */
private const val NOW_PLAYING_REFRESH_MS = 60_000L

/** Caption scale vs body text. */
const val TILE_CAPTION_SCALE = 1.5f

/**
 * Delay (ms) before non-streaming tile retry [used] (0-based), or null = stop retrying (wall).
 */
fun tileRetryDelayMs(used: Int): Long? = TILE_RETRY_DELAYS_MS.getOrNull(used)

/**
 * Whether a non-streaming tile may keep retrying: always on an uncapped line; on a capped line
 * only when the known connection cap covers all [tiles]. An unknown cap (null) never allows it.
 */
fun lineAllowsTileRetry(
    capped: Boolean,
    maxConnections: Int?,
    tiles: Int,
): Boolean = !capped || (maxConnections != null && maxConnections >= tiles)

/**
 * Display caption scale, height-capped: a caption must never outgrow the cell.
 * [viewHeight]/[fullHeight] are the caption node's rendered height at the design [scale] and
 * at 1f (only the ratio is used — font scaling is linear). Small devices shrink the captions
 * proportionally; readability floors at 1f.
 */
fun captionScaleFor(scale: Float, viewHeight: Int, fullHeight: Int): Float =
    if (viewHeight > 0 && fullHeight > 0) {
        // Clamped between 1f and scale. Example: fullHeight 120 and viewHeight 100 give 1.2; a
        // ratio below 1 gives 1f.
        minOf(scale, maxOf(1f, fullHeight.toFloat() / viewHeight.toFloat()))
    } else {
        // Zero or negative heights fall back to the design scale and avoid dividing by zero.
        scale
    }

/** The keys that move a list's cursor (the multiview picker, the live panels and sheets); they act
 *  on KeyDown so they repeat. */
val MOVE_UP_DOWN: Set<Key> = setOf(Key.DirectionUp, Key.DirectionDown)

/** The keys that move the live guide's cursor across rows and programmes. */
val MOVE_ALL: Set<Key> = MOVE_UP_DOWN + setOf(Key.DirectionLeft, Key.DirectionRight)

/**
 * HTTP statuses that refuse the tile's channel outright (unauthorised, forbidden or line limit,
 * not found, gone): retrying the same channel cannot heal them.
 */
val TILE_REFUSED_HTTP: Set<Int> = setOf(401, 403, 404, 410)

/**
 * Multi-Screen: up to [MULTI_MAX_CELLS] live channels of one account at once, in one of the
 * [MultiLayout]s. Each cell carries its own channel, status and load generation ([MultiCell]);
 * the screen plays [cellUrls] and reports back through [onCellReady], [onCellError] and
 * [onCellDropped], which ignore reports of a superseded generation. Cells that hold a stream keep
 * a device slot on sources that lease them (CloudTV); [screenCap] is how many screens the account
 * leaves free.
 */
class MultiviewViewModel(
    internal val graph: AppGraph,
    internal val accountKey: String,
) : ViewModel() {

    /** The account's live source; null until resolved, or when the account is gone. */
    internal var source: LiveSource? = null

    var loading: Boolean by mutableStateOf(true)
        private set
    var error: String? by mutableStateOf(null)
        private set

    // ─── Layout and cells ────────────────────────────────────────────────

    /** The chosen layout; null until one is remembered or chosen. */
    internal var layout: MultiLayout? by mutableStateOf(null)
        private set
    var choosingLayout: Boolean by mutableStateOf(false)
        private set

    /** The selector can step back to the grid only once a layout exists. */
    val canReturnToGrid: Boolean get() = layout != null

    internal val cells = mutableStateListOf<MultiCell>().apply { repeat(MULTI_MAX_CELLS) { add(MultiCell()) } }

    /** The stream URL each cell plays, null while it has none. */
    val cellUrls = mutableStateListOf<String?>().apply { repeat(MULTI_MAX_CELLS) { add(null) } }

    /** When each cell last turned ready; a retry counter resets after [TILE_RETRY_RESET_MS]. */
    private val readyAt = LongArray(MULTI_MAX_CELLS)
    private val retryJobs = arrayOfNulls<Job>(MULTI_MAX_CELLS)

    var focused: Int by mutableIntStateOf(0)
        private set
    var fullscreenCell: Int? by mutableStateOf(null)
        private set

    // ─── Picker ──────────────────────────────────────────────────────────

    /** The cell the channel picker fills; null while it is closed. */
    var pickerCell: Int? by mutableStateOf(null)
        private set
    var pickerPane: PickerPane by mutableStateOf(PickerPane.CATEGORIES)
        private set
    /** The picked category; null = all channels. */
    var pickerCategoryId: String? by mutableStateOf(null)
        private set
    var categories: List<XtCategory> by mutableStateOf(emptyList())
        private set
    var pickerChannels: List<XtLiveStream> by mutableStateOf(emptyList())
        private set
    /** Now-playing titles of [pickerChannels] by stream id. */
    var pickerNowPlaying: Map<Int, String> by mutableStateOf(emptyMap())
        private set
    private var loadedCategories: List<XtCategory> = emptyList()
    private var pickerJob: Job? = null

    // ─── Parental ────────────────────────────────────────────────────────

    internal var lockedRefs: Set<ChannelRef> = emptySet()
    internal var hiddenRefs: Set<ChannelRef> = emptySet()
    internal var lockedCategoryRefs: Set<CategoryRef> = emptySet()
    internal var hiddenCategoryRefs: Set<CategoryRef> = emptySet()
    internal var sessionUnlocked: Boolean = false
    internal var categoryNames: CategoryNames = CategoryNames()

    // ─── Screens and slots ───────────────────────────────────────────────

    /** Free screens of the account, or [UNKNOWN_SLOTS] when the source can't tell. */
    var screenCap: Int by mutableIntStateOf(UNKNOWN_SLOTS)
        private set
    private var otherDevices by mutableIntStateOf(0)
    private var maxConnections: Int? = null
    private var slotGeneration: Long? = null
    private var heldExtra = 0

    /** Free up is offered when other devices take screens of the account. */
    val canFreeUp: Boolean get() = otherDevices > 0

    /** The other registered devices while the free-up list is open, else null. */
    var freeUpDevices: List<RegisteredDevice>? by mutableStateOf(null)
        private set

    init {
        viewModelScope.launch {
            val s = outcomeOf { loadLiveSource(this@MultiviewViewModel) }.getOrNull()
            source = s
            if (s == null) {
                error = "TV account not found (signed out?)"
                loading = false
                return@launch
            }
            // The remembered layout opens the grid; without one the selector comes first.
            val remembered = MultiLayout.byName(outcomeOf { graph.prefs.multiviewLayout.first() }.getOrNull())
            layout = remembered
            choosingLayout = remembered == null
            loadedCategories = outcomeOf { loadCategories(s) }.getOrNull().orEmpty()
            setCategories(visibleCategories())
            outcomeOf { refreshScreenCap() }
            loading = false
        }
        viewModelScope.launch {
            combine(
                graph.parental.locked,
                graph.parental.hidden,
                graph.parental.lockedCategories,
                graph.parental.hiddenCategories,
                graph.parentalSession.unlocked,
                ::buildMultiParental,
            ).collect(MultiParentalCollector(this@MultiviewViewModel))
        }
        viewModelScope.launch {
            graph.categoryNames.followed.collect(MultiCategoryNamesCollector(this@MultiviewViewModel))
        }
        // Slots follow the number of cells holding a stream.
        viewModelScope.launch {
            snapshotFlow { cells.count { it.status.holdsSlot } }
                .distinctUntilChanged()
                .collect(SlotSyncCollector(this@MultiviewViewModel))
        }
        // Held slots are leased: renew them before the lease runs out.
        viewModelScope.launch {
            while (isActive) {
                delay(SLOT_RENEW_MS)
                if (heldExtra > 0) outcomeOf { renewSlots() }
            }
        }
        // The picker's now-playing titles follow the clock.
        viewModelScope.launch {
            while (isActive) {
                delay(NOW_PLAYING_REFRESH_MS)
                if (pickerCell != null && pickerChannels.isNotEmpty()) loadNowPlaying(pickerChannels)
            }
        }
    }

    // ─── Parental rules ──────────────────────────────────────────────────

    /** Locked and the parental session is not unlocked. */
    fun isBlocked(channel: XtLiveStream): Boolean = !sessionUnlocked && ParentalPolicy.channelLocked(
        accountKey, channel.streamId, channel.categoryId, lockedRefs, lockedCategoryRefs,
    )

    fun isHidden(channel: XtLiveStream): Boolean = ParentalPolicy.channelHidden(
        accountKey, channel.streamId, channel.categoryId, hiddenRefs, hiddenCategoryRefs,
    )

    /** Loaded categories without the hidden ones, with any rename applied. */
    internal fun visibleCategories(): List<XtCategory> =
        loadedCategories
            .filter { CategoryRef(accountKey, it.id) !in hiddenCategoryRefs }
            .map { it.copy(name = categoryNames.display(accountKey, "live", it.id, it.name)) }

    internal fun setCategories(list: List<XtCategory>) {
        categories = list
    }

    // ─── Layout ──────────────────────────────────────────────────────────

    fun openLayoutSelection() {
        choosingLayout = true
    }

    fun cancelLayoutSelection() {
        choosingLayout = false
    }

    /** Switch to [value] and remember it; cells the new layout has no room for are emptied. */
    internal fun chooseLayout(value: MultiLayout) {
        layout = value
        choosingLayout = false
        for (i in value.visibleCount until MULTI_MAX_CELLS) if (cells[i].channel != null) clearCell(i)
        focused = focused.coerceIn(0, value.visibleCount - 1)
        if (fullscreenCell?.let { it >= value.visibleCount } == true) fullscreenCell = null
        viewModelScope.launch { outcomeOf { graph.prefs.setMultiviewLayout(value.name) } }
    }

    /** Moves the focus to the nearest cell whose centre lies in the direction ([dx], [dy]). */
    fun moveFocus(dx: Int, dy: Int) {
        val rects = layout?.cells ?: return
        val from = rects.getOrNull(focused) ?: return
        val next = rects.indices.filter { it != focused }.filter { i ->
            val r = rects[i]
            if (dx != 0) (r.centerX - from.centerX) * dx > 0.01f else (r.centerY - from.centerY) * dy > 0.01f
        }.minByOrNull { i ->
            val r = rects[i]
            val along = if (dx != 0) kotlin.math.abs(r.centerX - from.centerX) else kotlin.math.abs(r.centerY - from.centerY)
            val across = if (dx != 0) kotlin.math.abs(r.centerY - from.centerY) else kotlin.math.abs(r.centerX - from.centerX)
            along + 2 * across
        } ?: return
        focused = next
    }

    fun enterFullscreen(index: Int) {
        fullscreenCell = index
        focused = index
    }

    fun exitFullscreen() {
        fullscreenCell = null
    }

    // ─── Picker ──────────────────────────────────────────────────────────

    fun openPicker(index: Int) {
        if (index !in 0 until (layout?.visibleCount ?: 0)) return
        focused = index
        pickerCell = index
        pickerPane = PickerPane.CATEGORIES
    }

    fun closePicker() {
        pickerCell = null
        pickerJob?.cancel()
    }

    fun focusCategoriesPane() {
        pickerPane = PickerPane.CATEGORIES
    }

    /** Picker index 0 is All channels (null); the categories follow from index 1. */
    fun categoryIdAt(index: Int): String? = if (index <= 0) null else categories.getOrNull(index - 1)?.id

    /** Lists the channels of [categoryId] (null = all), without hidden or blocked ones. */
    fun selectPickerCategory(categoryId: String?) {
        val s = source ?: return
        pickerCategoryId = categoryId
        pickerPane = PickerPane.CHANNELS
        pickerChannels = emptyList()
        pickerNowPlaying = emptyMap()
        pickerJob?.cancel()
        pickerJob = viewModelScope.launch {
            val list = outcomeOf {
                if (categoryId == null) s.channels(null) else loadPickerChannels(s, categoryId)
            }.getOrNull().orEmpty()
            pickerChannels = list.filter { !isHidden(it) && !isBlocked(it) }
            loadNowPlaying(pickerChannels)
        }
    }

    private suspend fun loadNowPlaying(channels: List<XtLiveStream>) {
        val s = source ?: return
        outcomeOf { loadNowPlayingTitles(s, channels.map { it.streamId }) }.getOrNull()?.let { pickerNowPlaying = it }
    }

    /** Puts [channel] in the picker's cell and starts it. */
    fun pickChannel(channel: XtLiveStream) {
        val index = pickerCell ?: return
        if (isBlocked(channel) || isHidden(channel)) return
        closePicker()
        cells[index] = MultiCell(channel = channel, status = CellStatus.LOADING, loadToken = cells[index].loadToken + 1)
        startCell(index)
    }

    // ─── Cells ───────────────────────────────────────────────────────────

    /** Resolves the cell's stream URL (the source's relay where it has one) for its generation. */
    private fun startCell(index: Int) {
        val cell = cells[index]
        val channel = cell.channel ?: return
        val s = source ?: return
        retryJobs[index]?.cancel()
        cellUrls[index] = null
        viewModelScope.launch {
            val url = outcomeOf {
                (if (s.supportsRelay) s.relayStreamUrl(channel) else null) ?: s.streamUrl(channel)
            }.getOrNull()
            if (cells[index].loadToken != cell.loadToken) return@launch
            if (url == null) onCellError(index, cell.loadToken, "Stream unavailable", false)
            else cellUrls[index] = url
        }
    }

    /** Empties cell [index]; its player stops and its slot is handed back. */
    fun clearCell(index: Int) {
        retryJobs[index]?.cancel()
        cells[index] = MultiCell(loadToken = cells[index].loadToken + 1)
        cellUrls[index] = null
        if (fullscreenCell == index) fullscreenCell = null
    }

    /** Plays the cell's channel again from scratch, with a fresh retry budget. */
    fun reloadCell(index: Int) {
        val cell = cells.getOrNull(index) ?: return
        if (cell.channel == null) return
        cells[index] = cell.copy(status = CellStatus.LOADING, error = null, loadToken = cell.loadToken + 1, retry = 0)
        startCell(index)
    }

    fun onCellReady(index: Int, generation: Int) {
        val cell = cells[index]
        if (cell.loadToken != generation) return
        readyAt[index] = System.currentTimeMillis()
        cells[index] = cell.copy(status = CellStatus.PLAYING, error = null)
    }

    /** The stream ended or the connection dropped: the cell stops without an error badge. */
    fun onCellDropped(index: Int, generation: Int) {
        val cell = cells[index]
        if (cell.loadToken != generation) return
        cells[index] = cell.copy(status = CellStatus.DROPPED)
        cellUrls[index] = null
    }

    /**
     * A failed tile retries after [tileRetryDelayMs] while [retryable] and the line allows it;
     * otherwise, or once the delays are used up, it shows [message].
     */
    fun onCellError(index: Int, generation: Int, message: String, retryable: Boolean) {
        val cell = cells[index]
        if (cell.loadToken != generation) return
        // A tile that played a while since its last failure starts its retries afresh.
        val used = if (readyAt[index] > 0 && System.currentTimeMillis() - readyAt[index] > TILE_RETRY_RESET_MS) 0 else cell.retry
        readyAt[index] = 0L
        val wait = if (retryable && playerRetryAllowedNow()) tileRetryDelayMs(used) else null
        if (wait == null) {
            cells[index] = cell.copy(status = CellStatus.ERROR, error = message)
            cellUrls[index] = null
            return
        }
        val next = cell.copy(status = CellStatus.RECONNECTING, error = message, loadToken = cell.loadToken + 1, retry = used + 1)
        cells[index] = next
        cellUrls[index] = null
        retryJobs[index]?.cancel()
        retryJobs[index] = viewModelScope.launch {
            delay(wait)
            if (cells[index].loadToken == next.loadToken) startCell(index)
        }
    }

    /** Whether tiles may retry now: see [lineAllowsTileRetry]. */
    fun playerRetryAllowedNow(): Boolean = lineAllowsTileRetry(
        source?.connectionCapped == true,
        maxConnections,
        cells.count { it.status.holdsSlot },
    )

    /** Sets the captions of cell [index] (null = follow the live player's caption choice). */
    fun setCellCaptions(index: Int, on: Boolean?) {
        val cell = cells.getOrNull(index) ?: return
        cells[index] = cell.copy(captions = on)
    }

    // ─── Screens, slots and free up ──────────────────────────────────────

    /** Re-reads the free screens, the other devices and the connection cap from the source. */
    internal suspend fun refreshScreenCap() {
        val s = source ?: return
        val slots = s.multiviewSlots()
        screenCap = slots?.screens ?: UNKNOWN_SLOTS
        otherDevices = slots?.otherDevices ?: 0
        maxConnections = s.maxConnections()
    }

    /**
     * Holds one extra slot per cell holding a stream beyond the first (the device's own lease
     * covers that one); without [force] nothing happens while the held count already fits.
     */
    internal suspend fun syncSlots(force: Boolean) {
        val s = source ?: return
        val need = (cells.count { it.status.holdsSlot } - 1).coerceAtLeast(0)
        if (!force && need == heldExtra) return
        if (need == 0) {
            releaseSlots()
            return
        }
        s.holdMultiviewSlots(need) { slotGeneration = it }
        heldExtra = need
    }

    /** Hands every held slot back and takes the needed ones afresh. */
    internal suspend fun renewSlots() {
        releaseSlots()
        syncSlots(true)
    }

    private suspend fun releaseSlots() {
        val generation = slotGeneration ?: return
        slotGeneration = null
        heldExtra = 0
        source?.releaseMultiviewSlots(generation)
    }

    /** Lists the account's other devices, so one can be removed to free a screen. */
    fun openFreeUp() {
        val s = source ?: return
        choosingLayout = false
        freeUpDevices = emptyList()
        viewModelScope.launch {
            freeUpDevices = outcomeOf { s.otherRegisteredDevices() }.getOrNull().orEmpty()
        }
    }

    fun closeFreeUp() {
        freeUpDevices = null
    }

    /**
     * Removes the devices ticked in the free-up dialog, re-reads the free screens and closes the
     * list; a failed removal keeps it open and returns the message the dialog shows.
     */
    suspend fun removeDevices(uuids: List<String>): String? {
        val s = source ?: return null
        val removed = outcomeOf { s.removeRegisteredDevices(uuids) }
        if (removed is Outcome.Err) return removed.message
        outcomeOf { refreshAfterFreeUp(this) }
        freeUpDevices = null
        return null
    }

    override fun onCleared() {
        // The view model's scope is gone: hand the slots back on the app's.
        val generation = slotGeneration ?: return
        val s = source ?: return
        graph.appScope.launch {
            try {
                s.releaseMultiviewSlots(generation)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Unreleased slots expire with their lease.
            }
        }
    }
}
