package com.solrivia.app.ui.live

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.solrivia.app.AppGraph
import com.solrivia.app.core.Outcome
import com.solrivia.app.core.outcomeOf
import com.solrivia.app.data.live.LiveSource
import com.solrivia.app.data.parental.CategoryRef
import com.solrivia.app.data.parental.ChannelRef
import com.solrivia.app.data.parental.ParentalPolicy
import com.solrivia.app.data.xtream.EpgProgram
import com.solrivia.app.data.xtream.XtLiveStream

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * State for the catch-up browser's two panels: channel list, selected day, per-day
 * program listings, loading/error states and parental lock/hide state.
 */
class CatchupViewModel(
    private val graph: AppGraph,
    private val accountKey: String,
) : ViewModel() {

    private var source: LiveSource? = null

    /**
     * Starts true and stays true until init finishes, succeeds or fails.
     */
    var loading by mutableStateOf(true); private set
    var error by mutableStateOf<String?>(null); private set

    /** Archive depth (days) the account advertises. */
    var keptDays by mutableIntStateOf(3); private set

    /** Catch-up channels reported by the source. */
    private var allChannels by mutableStateOf<List<XtLiveStream>>(emptyList())

    /** The family lock set. */
    private var locked by mutableStateOf<Set<ChannelRef>>(emptySet())

    /** The family hide set. */
    private var hidden by mutableStateOf<Set<ChannelRef>>(emptySet())

    /** Category-level lock set. */
    private var lockedCategories by mutableStateOf<Set<CategoryRef>>(emptySet())

    /** Category-level hide set. */
    private var hiddenCategories by mutableStateOf<Set<CategoryRef>>(emptySet())

    /** Catch-up channels with the hidden channels and categories subtracted. */
    val channels: List<XtLiveStream> by derivedStateOf {
        // Re-filters whenever `allChannels`, `hidden` or `hiddenCategories` change. `channelFocus`
        // isn't adjusted when the list shrinks.
        allChannels.filter { ch ->
            !ParentalPolicy.channelHidden(
                accountKey, ch.streamId, ch.categoryId, hidden, hiddenCategories,
            )
        }
    }

    /** Focused left-pane channel index. */
    var channelFocus by mutableIntStateOf(0)

    /** Focused program row in the right pane. */
    var programFocus by mutableIntStateOf(0)

    var dayIndex by mutableIntStateOf(0); private set

    /** The channel the right pane is drilled into; null when closed. */
    var selected by mutableStateOf<XtLiveStream?>(null); private set
    var programs by mutableStateOf<List<EpgProgram>>(emptyList()); private set
    var programsLoading by mutableStateOf(false); private set
    var programsError by mutableStateOf<String?>(null); private set

    /**
     * Start of the day whose programs were last requested. Kept apart from [dayIndex]
     * so [onDaysChanged] can re-anchor [dayIndex] by day rather than by position.
     */
    private var dayStartMs = 0L

    private var programsJob: Job? = null

    /** Whether [channel] currently requires the PIN (by category or by channel). */
    fun isLocked(channel: XtLiveStream) =
        ParentalPolicy.channelLocked(accountKey, channel.streamId, channel.categoryId, locked, lockedCategories)

    /**
     * Opens on the current `dayIndex`, so reopening a channel keeps the day picked before.
     */
    fun open(channel: XtLiveStream, days: List<CatchupDay>) {
        selected = channel
        loadDay(dayIndex, days)
    }

    fun loadDay(index: Int, days: List<CatchupDay>) {
        // Returns silently with nothing selected, before init has set a source, or for an
        // out-of-range index. In those cases `dayIndex` and `dayStartMs` stay as they were.
        val ch = selected ?: return
        val src = source ?: return
        val day = days.getOrNull(index) ?: return
        dayIndex = index
        dayStartMs = day.startMs
        // Cancelling first means a slower, earlier day load can't overwrite this day's programs. A
        // cancelled job also skips its own `programsLoading = false`, but this call has just set
        // it to true.
        programsJob?.cancel()
        programs = emptyList()
        programsError = null
        programsLoading = true
        programFocus = 0
        programsJob = viewModelScope.launch {
            // A failed day load surfaces as an error line with a retry hint instead
            // of being indistinguishable from "this day has no programmes".
            when (val result = outcomeOf { src.catchupDayPrograms(ch, day.startMs, day.endMs) }) {
                is Outcome.Ok -> {
                    val now = System.currentTimeMillis()
                    // Collapse entries sharing a startMs to the longest-running one so
                    // row keys stay unique, then sort by start.
                    programs = result.value
                        .groupBy { it.startMs }
                        .values
                        .map { it.maxBy { p -> p.stopMs } }
                        .sortedBy { it.startMs }
                    // The flag is true only for the first entry in the day list. `now` is read
                    // once, so the rows and the initial focus use the same instant.
                    programFocus = catchupInitialRow(catchupRows(programs, now), index == 0)
                }
                is Outcome.Err -> programsError =
                    "Couldn't load this day's listings. Press OK or pick the day to try again."
            }
            programsLoading = false
        }
    }

    /**
     * The day list can shift as time passes. Re-anchor the selected day by its
     * `startMs`, else move to the newest returned day.
     */
    fun onDaysChanged(days: List<CatchupDay>) {
        // 0 marks that `loadDay` has never got past its guards.
        if (dayStartMs == 0L) return // no day requested yet
        if (days.getOrNull(dayIndex)?.startMs == dayStartMs) return // unchanged, still valid
        // Matches by exact `startMs`, so a day whose boundaries shift by any amount counts as
        // gone.
        val rebased = days.indexOfFirst { it.startMs == dayStartMs }
        if (rebased >= 0) {
            // The requested day moved within the list: re-pin to its new slot.
            dayIndex = rebased
        } else if (selected != null) {
            // The requested day is gone while the drilldown is open: load the newest day.
            loadDay(0, days)
        } else {
            // Closed drilldown whose day is gone: just keep the highlight on the newest.
            dayIndex = 0
        }
    }

    /**
     * Leaves `dayIndex` and `dayStartMs` untouched so the next `open` resumes the same day. The
     * cancel stops a late result from filling `programs` after closing.
     */
    fun close() {
        programsJob?.cancel()
        selected = null
        programs = emptyList()
        programsLoading = false
        programsError = null
    }

    /** Release the source's catch-up resources when the browser is cleared. */
    override fun onCleared() {
        // `source` is null if init failed or hasn't finished, and then nothing is released.
        source?.releaseCatchupDay()
    }

    init {
        viewModelScope.launch {
            // Any failure here, not only a missing account, ends in the signed-out message.
            val src = when (val s = outcomeOf { graph.liveSourceFor(accountKey) }) {
                is Outcome.Ok -> s.value
                is Outcome.Err -> null
            }
            if (src == null) {
                error = "This TV account isn't available (signed out?)"
                loading = false
                return@launch
            }
            source = src

            // Until this returns, `keptDays` keeps its default of 3.
            keptDays = when (val d = outcomeOf { src.catchupDays() }) {
                is Outcome.Ok -> d.value
                is Outcome.Err -> {
                    error = "Couldn't load catch-up. ${d.message}"
                    loading = false
                    return@launch
                }
            }
            // Zero or negative depth is treated as no catch-up, and channels are never fetched.
            if (keptDays <= 0) {
                error = "This TV account has no catch-up channels."
                loading = false
                return@launch
            }

            // On failure `allChannels` stays empty, but `loading` is still cleared below.
            when (val r = outcomeOf { src.catchupChannels() }) {
                is Outcome.Ok -> allChannels = r.value
                is Outcome.Err -> error = "Couldn't load channels. ${r.message}"
            }
            loading = false
        }
        // Mirror the family lock set.
        viewModelScope.launch { graph.parental.locked.collect { locked = it } }
        // Mirror the channel/category hide and category lock sets.
        viewModelScope.launch { graph.parental.hidden.collect { hidden = it } }
        // These collectors run for the whole ViewModel lifetime, so `channels` and `isLocked`
        // follow policy changes live.
        viewModelScope.launch { graph.parental.lockedCategories.collect { lockedCategories = it } }
        viewModelScope.launch { graph.parental.hiddenCategories.collect { hiddenCategories = it } }
    }
}
