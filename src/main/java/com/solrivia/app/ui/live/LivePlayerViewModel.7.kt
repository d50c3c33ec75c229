package com.solrivia.app.ui.live

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solrivia.app.core.Outcome
import com.solrivia.app.core.getOrNull
import com.solrivia.app.core.outcomeOf
import com.solrivia.app.data.live.LiveSource
import com.solrivia.app.data.live.ScheduledRecording
import com.solrivia.app.data.xtream.EpgProgram
import com.solrivia.app.data.xtream.GuideLoadProgress
import com.solrivia.app.data.xtream.XtLiveStream
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class LivePlayerViewModel : ViewModel() {
    private val recall = ChannelRecall()
    private var scheduledJob: Job? = null
    internal var source: LiveSource? = null

    var playToken by mutableIntStateOf(0)
        private set
    var loading by mutableStateOf(true)
        private set
    var categoryLoading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        internal set
    /** Program for the channel currently playing. */
    var nowProgram by mutableStateOf<EpgProgram?>(null)
        private set
    var nextProgram by mutableStateOf<EpgProgram?>(null)
        private set
    var epgLoading by mutableStateOf(false)
        private set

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
            when (val r = outcomeOf { scheduledRecordingsRequest(src) }) {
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

    val guideEpg: SnapshotStateMap<Int, List<EpgProgram>> = mutableStateMapOf()
    var guideLoad by mutableStateOf<GuideLoadProgress?>(null)
        internal set

    private val guideInFlight = mutableSetOf<Int>()
// EPG cache: insertion order + WHEN cached (drives stale-refresh) + per-stream
// failure backoff.
    private val guideEpgOrder = ArrayDeque<Int>()
    private val guideEpgAt = mutableMapOf<Int, Long>()
    private val guideEpgRetryAt = mutableMapOf<Int, Long>()
    private val guideEpgFails = mutableMapOf<Int, Int>()
// Per-stream request generation: a stale in-flight (a guide edit superseded it)
// never clobbers the fresher request's result.
    private val guideEpgReqGen = mutableMapOf<Int, Int>()
    private val guideEpgPending = mutableSetOf<Int>()
    private val pendingEpgEdits = mutableSetOf<Int>()

    /** True when [streamId]'s cached guide is fresh enough to skip the fetch. An EMPTY
     *  guide ASKS AGAIN after [EMPTY_GUIDE_TTL_MS] (30 min); revisits inside the TTL stay
     *  cache-only, so an EPG-less channel scrolling past every second can't hammer the EPG.
     *  A non-empty guide stays fresh for [GUIDE_FRESH_TTL_MS] (10 min) or while it covers
     *  the next ~4h. */
    fun guideEpgFresh(streamId: Int): Boolean {
        val progs = guideEpg[streamId] ?: return false
        // A missing timestamp counts as cached at epoch 0, so the age is huge and the guide is
        // treated as stale.
        val age = System.currentTimeMillis() - (guideEpgAt[streamId] ?: 0L)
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
            val live = when (val r = outcomeOf { guideEpgRequest(src, streamId) }) {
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
                val pending = outcomeOf { guideEpgRetry(src) }.getOrNull() == true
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

    private companion object {
        // Empty-guide re-ask window: long enough that scrolling past an EPG-less channel
        // stays cache-only, short enough to self-heal a false-empty.
        const val EMPTY_GUIDE_TTL_MS = 30 * 60_000L
        const val GUIDE_FRESH_TTL_MS = 10 * 60_000L
        const val GUIDE_EDGE_WINDOW_MS = 4 * 60 * 60_000L
        const val GUIDE_EPG_CACHE_MAX = 60
        const val GUIDE_RETRY_BASE_MS = 15_000L
        const val GUIDE_RETRY_MAX_MS = 300_000L
    }
}
