package com.solrivia.app.playback

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import com.solrivia.app.AppGraph
import com.solrivia.app.core.Outcome
import com.solrivia.app.core.outcomeOf
import com.solrivia.app.data.catalog.PlaybackRequest
import com.solrivia.app.data.emby.EmbyEmbeddedSubtitle
import com.solrivia.app.data.emby.EmbySession
import com.solrivia.app.playback.engine.VodEngineHost
import com.solrivia.app.playback.engine.hasMedia
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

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
    val itemId = request.items[selected].embyItemId ?: return
    val session = embySession.value ?: return
    // A repeat pick of the subtitle already being fetched is ignored while its job runs. A
    // finished job with the same index falls through and fetches again.
    if (subtitleLoading.value?.index == subtitle.index) {
        val previous = fetchJob.value
        if (previous != null && previous.isActive) return
    }
    cancelSubtitleFetch(fetchJob, subtitleLoading, pendingSubtitle)
    subtitleLoading.value = subtitle
    fetchJob.value = scope.launch {
        fun isStillActive(): Boolean =
            currentIndex.value == selected && lifecycleStarted.value && !sessionFinalized.value &&
                errorMessage.value == null

        fun isSameSource(): Boolean {
            val current = embySession.value ?: return false
            return current.mediaSourceId == session.mediaSourceId &&
                current.embeddedSubtitles.any { it.index == subtitle.index }
        }

        try {
            val result = outcomeOf { graph.embyRepository.downloadEmbeddedSubtitle(itemId, session, subtitle) }
            // A result for an item no longer shown is dropped without a notice.
            if (currentIndex.value != selected || !lifecycleStarted.value) return@launch
            if (result is Outcome.Err) {
                noticeText.value = "Couldn't load subtitles. " + result.message
                return@launch
            }
            val sidecarId = EmbeddedSubtitles.sidecarId(subtitle.index)
            // There are at most three passes, and each one rechecks the item, lifecycle, session
            // and error state.
            repeat(3) {
                if (!isStillActive()) return@launch
                if (loadedToken.intValue != playToken.intValue) {
                    // The item is still loading: queue the pick and wait for the load to finish.
                    pendingSubtitle.value = EmbeddedSubtitles.Pick(selected, sidecarId, false)
                    // Wait up to 60 seconds for the load. On timeout the job ends, but the queued
                    // pick stays in pendingSubtitle.
                    withTimeoutOrNull<Unit>(60_000L) {
                        snapshotFlow { loadedToken.intValue == playToken.intValue }.first { it }
                    } ?: return@launch
                    // The load has already applied the queued pick. Otherwise the loop tries
                    // again.
                    if (appliedSubtitle.value == (selected to sidecarId)) return@launch
                } else {
                    if (!isSameSource()) return@launch
                    // A readiness timeout is not treated as failure. The token check below
                    // decides.
                    withTimeoutOrNull(3_000L) { engines.awaitReady() }
                    if (loadedToken.intValue == playToken.intValue) {
                        // The media is loaded: apply the subtitle by reloading the item in place.
                        if (isStillActive() && isSameSource()) {
                            pendingSubtitle.value = EmbeddedSubtitles.Pick(
                                selected,
                                sidecarId,
                                engines.active.hasMedia && !engines.active.playWhenReady,
                            )
                            captureForReload(selected)
                            // Set these before bumping reloadTick, which triggers the reload, so
                            // the reload sees them.
                            keepSessionOnReload.value = true
                            reloadTick.intValue = reloadTick.intValue + 1
                        }
                        return@launch
                    }
                }
            }
        } finally {
            // Clear only if this pick is still the current one, so a newer pick's loading state is
            // not wiped.
            if (subtitleLoading.value?.index == subtitle.index) {
                subtitleLoading.value = null
            }
        }
    }
}
