/*
 * Helpers for a playback screen: they save and report the viewing position of the current request
 * item, react to start and stop lifecycle events, switch the playback engine and load embedded
 * subtitles. They share Compose state holders owned by the caller: the current index, a saved
 * (index, position) pair, the resume start, a finalizing flag and a retry counter whose increment
 * asks for the engine to be rebuilt. Every reported position goes through VodReportPosition.of,
 * built from the raw player position, readiness, the saved position for that index and the resume
 * start. Reports are launched on the app scope through the playback gateway, and the shared mutex
 * is passed into each report block.
 */
package com.solrivia.app.playback

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.solrivia.app.AppGraph
import com.solrivia.app.core.Outcome
import com.solrivia.app.core.outcomeOf
import com.solrivia.app.data.catalog.PlaybackRequest
import com.solrivia.app.data.emby.EmbyEmbeddedSubtitle
import com.solrivia.app.data.emby.EmbySession
import com.solrivia.app.playback.engine.EngineChoice
import com.solrivia.app.playback.engine.MediaState
import com.solrivia.app.playback.engine.VodEngineHost
import com.solrivia.app.playback.engine.VodEngineKey
import com.solrivia.app.playback.engine.hasMedia
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull

private fun currentIndex(state: MutableIntState): Int = state.intValue

/**
 * Launches the final progress report for the item at index at most once while the finalizing flag
 * stays set. The position, duration and session are read before launching, so the report uses the
 * values from this moment rather than later state.
 */
private fun finalizeCurrentItem(
    request: PlaybackRequest,
    host: VodEngineHost,
    graph: AppGraph,
    finalizing: MutableState<Boolean>,
    savedPosition: MutableState<Pair<Int, Long>>,
    resumeMs: MutableLongState,
    embySession: MutableState<EmbySession?>,
    mutex: Mutex,
    index: Int,
) {
    // The flag is checked and set synchronously, so a second call, or an ON_STOP while it is set,
    // launches nothing more.
    if (finalizing.value) return
    finalizing.value = true
    val item = request.items[index]
    val knownDurationMs = host.active.durationMs
    val knownPositionMs = host.active.positionMs
    val playerConfirmedReady = host.active.mediaState == MediaState.READY
    // A saved position counts only if it was saved for this index; for example, a saved pair (2,
    // 90000) gives null when index is 3.
    val savedPositionMs = savedPosition.value.takeIf { it.first == index }?.second
    val safePositionMs = VodReportPosition.of(
        rawPositionMs = knownPositionMs,
        isReady = playerConfirmedReady,
        lastKnownForIndexMs = savedPositionMs,
        effectiveStartMs = resumeMs.longValue,
        positionConfirmed = host.active.positionConfirmed,
    )
    // The session is captured now, so a session change after this point does not alter the report.
    val session = embySession.value
    graph.playbackGateway.launchProgress(
        graph.appScope,
        item.recordingResumeKey,
        finalizing = true,
        block = {
            finalizeCurrentReport(mutex, graph, item, session, safePositionMs, knownDurationMs)
        },
    )
}

/**
 * Stores the current position before a reload and, for items with a resume key, launches a
 * progress save through the overload of captureForReload that takes the mutex.
 */
private fun captureForReload(
    request: PlaybackRequest,
    host: VodEngineHost,
    graph: AppGraph,
    savedPosition: MutableState<Pair<Int, Long>>,
    resumeMs: MutableLongState,
    mutex: Mutex,
    embySession: MutableState<EmbySession?>,
    current: Int,
) {
    val item = request.items[current]
    // An asset that has already ended is not captured for reload.
    if (host.active.mediaState == MediaState.ENDED) return
    val currentPosition = host.active.positionMs
    // Only a positive position that the player has confirmed overwrites the saved pair; a position
    // of 0 or an unconfirmed one keeps the older value.
    if (currentPosition > 0L && host.active.positionConfirmed) {
        savedPosition.value = current to currentPosition
    }
    val playerConfirmedReady = host.active.mediaState == MediaState.READY
    val savedPositionMs = savedPosition.value.takeIf { it.first == current }?.second
    val safePositionMs = VodReportPosition.of(
        rawPositionMs = currentPosition,
        isReady = playerConfirmedReady,
        lastKnownForIndexMs = savedPositionMs,
        effectiveStartMs = resumeMs.longValue,
        positionConfirmed = host.active.positionConfirmed,
    )
    // The position counts as known if the live one is confirmed, or if a positive value was saved
    // for this index; for example, the player reports 0 right after a reload but the saved pair is
    // (current, 45000).
    val currentPositionKnown = (currentPosition > 0L && host.active.positionConfirmed) ||
        (savedPosition.value.first == current && savedPosition.value.second > 0L)
    // A save is launched only for items with an Xtream or recording resume key, and only when a
    // position is known.
    if ((item.xtreamResumeKey != null || item.recordingResumeKey != null) &&
        currentPositionKnown
    ) {
        val knownDuration = host.active.durationMs
        // Unlike the final report, this block gets the session holder itself rather than a
        // snapshot of its value.
        graph.playbackGateway.launchProgress(
            graph.appScope,
            item.recordingResumeKey,
            block = {
                captureForReload(
                    mutex,
                    graph,
                    item,
                    safePositionMs,
                    knownDuration,
                    embySession,
                )
            },
        )
    }
}

/**
 * Registers a lifecycle observer that forwards every event to handleLifecycleEvent and returns a
 * dispose result that removes it, so the caller can return it from a DisposableEffect.
 */
private fun observeLifecycle(
    owner: LifecycleOwner,
    indexState: State<Int>,
    request: PlaybackRequest,
    host: VodEngineHost,
    graph: AppGraph,
    shownFlag: MutableState<Boolean>,
    overlayFlag: MutableState<Boolean>,
    activeIndex: MutableIntState,
    savedPosition: MutableState<Pair<Int, Long>>,
    resumeMs: MutableLongState,
    embySession: MutableState<EmbySession?>,
    finalizingFlag: MutableState<Boolean>,
    mutex: Mutex,
    loadingFlag: MutableState<Boolean>,
    subtitleJob: MutableState<Job?>,
    subtitleState: MutableState<EmbyEmbeddedSubtitle?>,
    retryCounter: MutableIntState,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // The flag lives for one registration; after re-registration, the first ON_START is again
    // treated as the initial one.
    val initialStartSeen = Ref.BooleanRef()
    val observer = LifecycleEventObserver { _, event ->
        handleLifecycleEvent(
            indexState,
            request,
            host,
            graph,
            initialStartSeen,
            shownFlag,
            overlayFlag,
            activeIndex,
            savedPosition,
            resumeMs,
            embySession,
            finalizingFlag,
            mutex,
            loadingFlag,
            subtitleJob,
            subtitleState,
            retryCounter,
            event,
        )
    }
    owner.lifecycle.addObserver(observer)
    return scope.onDispose { owner.lifecycle.removeObserver(observer) }
}

/**
 * Acts only on ON_START and ON_STOP; every other event is ignored.
 */
private fun handleLifecycleEvent(
    indexState: State<Int>,
    request: PlaybackRequest,
    host: VodEngineHost,
    graph: AppGraph,
    initialStartSeen: Ref.BooleanRef,
    shownFlag: MutableState<Boolean>,
    overlayFlag: MutableState<Boolean>,
    activeIndex: MutableIntState,
    savedPosition: MutableState<Pair<Int, Long>>,
    resumeMs: MutableLongState,
    embySession: MutableState<EmbySession?>,
    finalizingFlag: MutableState<Boolean>,
    mutex: Mutex,
    loadingFlag: MutableState<Boolean>,
    subtitleJob: MutableState<Job?>,
    subtitleState: MutableState<EmbyEmbeddedSubtitle?>,
    retryCounter: MutableIntState,
    event: Lifecycle.Event,
) {
    when (event) {
        // Marks the screen shown, clears a finished finalize job and requests a rebuild on every
        // start but the first.
        Lifecycle.Event.ON_START -> {
            shownFlag.value = true
            // Only a finished or cancelled finalize job is cleared; an active one is left alone.
            val job = graph.playbackGateway.finalizeJob
            if (job == null || !job.isActive) graph.playbackGateway.finalizeJob = null
            if (initialStartSeen.element) {
                // Every start after the first bumps the counter so the current engine is rebuilt.
                retryCounter.intValue += 1
            } else {
                initialStartSeen.element = true
            }
        }

        // On stop, the screen is marked hidden, the overlay closed, the position saved, a final
        // report launched, subtitle work cleared and the engine stopped while its surface is kept.
        Lifecycle.Event.ON_STOP -> {
            shownFlag.value = false
            overlayFlag.value = false
            val current = indexState.value
            val item = request.items[current]
            val knownPosition = host.active.positionMs
            val knownDuration = host.active.durationMs
            val engineWasBuilt = host.active.hasMedia
            val mediaState = host.active.mediaState
            val playerConfirmedReady = mediaState == MediaState.READY
            // The active index is reset to -1 only when the engine had media and was on the
            // current item; any other active index is left as it is.
            if (engineWasBuilt && activeIndex.intValue == current) {
                activeIndex.intValue = -1
            }
            // An ended item, or an unconfirmed or zero position, leaves the earlier saved pair
            // unchanged.
            if (knownPosition > 0L &&
                mediaState != MediaState.ENDED &&
                host.active.positionConfirmed
            ) {
                savedPosition.value = current to knownPosition
            }
            val savedPositionMs = savedPosition.value.takeIf { it.first == current }?.second
            val safePositionMs = VodReportPosition.of(
                rawPositionMs = knownPosition,
                isReady = playerConfirmedReady,
                lastKnownForIndexMs = savedPositionMs,
                effectiveStartMs = resumeMs.longValue,
                positionConfirmed = host.active.positionConfirmed,
            )
            // A report is possible if the engine had media, or if the item has an Emby id and a
            // session exists; for example, an Emby item whose engine never loaded still gets a
            // final report.
            val canStopProgress = engineWasBuilt ||
                (item.embyItemId != null && embySession.value != null)
            // The finalizing flag is the same one finalizeCurrentItem uses, so only one of the two
            // launches the final report.
            if (canStopProgress && !finalizingFlag.value) {
                finalizingFlag.value = true
                val session = embySession.value
                graph.playbackGateway.launchProgress(
                    graph.appScope,
                    item.recordingResumeKey,
                    finalizing = true,
                    block = {
                        finalizeCurrentReport(
                            mutex,
                            graph,
                            item,
                            session,
                            safePositionMs,
                            knownDuration,
                        )
                    },
                )
            }
            loadingFlag.value = false
            // The fetch is cancelled and its state cleared, so a subtitle downloaded after stop is
            // never applied.
            subtitleJob.value?.cancel()
            subtitleJob.value = null
            subtitleState.value = null
            host.active.stop(releaseSurface = false)
        }

        else -> Unit
    }
}

/**
 * Stores the engine choice for key through the model (skipped when the model is null), reattaches
 * the current item and bumps the retry counter so the engine is rebuilt.
 */
private fun pickEngine(
    model: VodEngineViewModel?,
    request: PlaybackRequest,
    attachTarget: (Int) -> Unit,
    index: MutableIntState,
    menuOpen: MutableState<Boolean>,
    selectedPage: MutableIntState,
    activeIndex: MutableIntState,
    nextIndex: MutableIntState,
    embySession: MutableState<EmbySession?>,
    finalizing: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    statusText: MutableState<String>,
    retryCounter: MutableIntState,
    key: VodEngineKey,
    choice: String,
) {
    model?.setItemEngine(
        key = key,
        value = choice,
        asGroup = false,
        title = request.items[currentIndex(index)].title,
    )
    // For VLC, the menu and selection state are kept; any other choice closes the menu and resets
    // the three indices to -1.
    val vlcChosen = EngineChoice.normalize(choice) == "vlc"
    if (!vlcChosen) {
        menuOpen.value = false
        selectedPage.intValue = -1
        activeIndex.intValue = -1
        nextIndex.intValue = -1
    }
    attachTarget(currentIndex(index))
    // The loading state is shown only when an Emby session exists and finalizing has not begun.
    loading.value = embySession.value != null && !finalizing.value
    statusText.value = when (EngineChoice.normalize(choice)) {
        "vlc" -> "Switching to VLC…"
        "exo" -> "Switching to ExoPlayer…"
        else -> "Switching player…"
    }
    retryCounter.intValue += 1
}

/**
 * Cancels the running fetch and clears the job, the loading subtitle and the pending pick
 * together.
 */
private fun cancelSubtitleFetch(
    subtitleJob: MutableState<Job?>,
    subtitle: MutableState<EmbyEmbeddedSubtitle?>,
    securityWarning: MutableState<EmbeddedSubtitles.Pick?>,
) {
    subtitleJob.value?.cancel()
    subtitleJob.value = null
    subtitle.value = null
    securityWarning.value = null
}


/**
 * Picks an embedded subtitle track: cancels any earlier fetch and loads [subtitle] in a background
 * job, then hands it to the player, reloading the current item when the media is already loaded.
 */
private fun pickEmbeddedSubtitle(
    request: PlaybackRequest,
    scope: CoroutineScope,
    index: MutableIntState,
    embySession: MutableState<EmbySession?>,
    subtitleLoading: MutableState<EmbyEmbeddedSubtitle?>,
    fetchJob: MutableState<Job?>,
    pendingSubtitle: MutableState<EmbeddedSubtitles.Pick?>,
    currentIndex: State<Int>,
    graph: AppGraph,
    lifecycleStarted: MutableState<Boolean>,
    noticeText: MutableState<String?>,
    engines: VodEngineHost,
    captureForReload: (Int) -> Unit,
    sessionFinalized: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    loadedToken: MutableIntState,
    playToken: MutableIntState,
    appliedSubtitle: MutableState<Pair<Int, String>?>,
    keepSessionOnReload: MutableState<Boolean>,
    reloadTick: MutableIntState,
    subtitle: EmbyEmbeddedSubtitle,
) {
    val selected = index.intValue
    // Without an Emby item id or a session, the pick is silently ignored.
    val itemId = request.items[selected].embyItemId ?: return
    val session = embySession.value ?: return
    // Picking the track that is already loading is ignored while its fetch is active; if that
    // fetch has ended, the track is fetched again.
    if (subtitleLoading.value?.index == subtitle.index) {
        val previous = fetchJob.value
        if (previous != null && previous.isActive) return
    }
    cancelSubtitleFetch(fetchJob, subtitleLoading, pendingSubtitle)
    subtitleLoading.value = subtitle
    fetchJob.value = scope.launch {
        // The result still applies only for the same index while started, not finalized and free
        // of errors.
        fun isStillActive(): Boolean =
            currentIndex.value == selected && lifecycleStarted.value && !sessionFinalized.value &&
                errorMessage.value == null

        // The source is the same if the current session keeps the media source id and still lists
        // this track index; a null session counts as different.
        fun isSameSource(): Boolean {
            val current = embySession.value ?: return false
            return current.mediaSourceId == session.mediaSourceId &&
                current.embeddedSubtitles.any { it.index == subtitle.index }
        }

        try {
            val result = outcomeOf { graph.embyRepository.downloadEmbeddedSubtitle(itemId, session, subtitle) }
            // If the user moved to another item or the screen stopped during the download, the
            // result is dropped without a notice.
            if (currentIndex.value != selected || !lifecycleStarted.value) return@launch
            if (result is Outcome.Err) {
                noticeText.value = "Couldn't load subtitles. " + result.message
                return@launch
            }
            val sidecarId = EmbeddedSubtitles.sidecarId(subtitle.index)
            // Each round either returns or loops after a wait, so at most three rounds run; for
            // example, round one waits for the load to finish and round two reloads with the
            // subtitle.
            repeat(3) {
                if (!isStillActive()) return@launch
                if (loadedToken.intValue != playToken.intValue) {
                    // The item is still loading: queue the pick and wait for the load to finish.
                    pendingSubtitle.value = EmbeddedSubtitles.Pick(selected, sidecarId, false)
                    // The Unit result is null only on timeout, which ends the attempt after 60
                    // seconds.
                    withTimeoutOrNull<Unit>(60_000L) {
                        snapshotFlow { loadedToken.intValue == playToken.intValue }.first { it }
                    } ?: return@launch
                    // If the finished load already applied this track to this item, nothing more
                    // is needed.
                    if (appliedSubtitle.value == (selected to sidecarId)) return@launch
                } else {
                    if (!isSameSource()) return@launch
                    // The result is ignored: a 3-second timeout does not stop the attempt.
                    withTimeoutOrNull(3_000L) { engines.awaitReady() }
                    // The tokens are checked again because a new load may have started during the
                    // wait; if so, the next round handles it.
                    if (loadedToken.intValue == playToken.intValue) {
                        // The media is loaded: apply the subtitle by reloading the item in place.
                        if (isStillActive() && isSameSource()) {
                            // The third value records whether the engine had media but was not set
                            // to play.
                            pendingSubtitle.value = EmbeddedSubtitles.Pick(
                                selected,
                                sidecarId,
                                engines.active.hasMedia && !engines.active.playWhenReady,
                            )
                            // The position is captured before the reload is triggered, then the
                            // session is kept and reloadTick is bumped to reload the item.
                            captureForReload(selected)
                            keepSessionOnReload.value = true
                            reloadTick.intValue = reloadTick.intValue + 1
                        }
                        return@launch
                    }
                }
            }
        } finally {
            // The loading marker is cleared only if it still points to this track, since a newer
            // pick may have replaced it.
            if (subtitleLoading.value?.index == subtitle.index) {
                subtitleLoading.value = null
            }
        }
    }
}
