package com.solrivia.app.playback

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.solrivia.app.AppGraph
import com.solrivia.app.data.catalog.PlaybackRequest
import com.solrivia.app.data.emby.EmbySession
import com.solrivia.app.playback.engine.MediaState
import com.solrivia.app.playback.engine.VodEngineHost
import com.solrivia.app.playback.engine.hasMedia
import kotlinx.coroutines.sync.Mutex

/**
 * Disposal result that ends a playback session. It snapshots player state, releases every engine,
 * then queues at most one stopped report.
 */
internal class SessionEndEffect(
    private val currentIndex: State<Int>,
    private val request: PlaybackRequest,
    private val engines: VodEngineHost,
    private val graph: AppGraph,
    private val lastKnownPosition: MutableState<Pair<Int, Long>>,
    private val effectiveStartMs: MutableLongState,
    private val embySession: MutableState<EmbySession?>,
    private val sessionFinalized: MutableState<Boolean>,
    private val reportMutex: Mutex,
) : DisposableEffectResult {
    override fun dispose() {
        // Final stopped progress report for the item at the current index, then release.
        val endingIndex = currentIndex.value
        // Throws if the current index is outside request.items.
        val reportItem = request.items[endingIndex]
        // Player state is read here because releaseAll below runs before the launched report.
        val reportPosition = engines.active.positionMs
        val reportDuration = engines.active.durationMs
        val hadMedia = engines.active.hasMedia
        val wasReady = engines.active.mediaState == MediaState.READY
        // Use the last known position only when it belongs to the item being stopped.
        val lastKnown = lastKnownPosition.value.takeIf { it.first == endingIndex }
        val positionForReport =
            VodReportPosition.of(reportPosition, wasReady, lastKnown?.second, effectiveStartMs.longValue, engines.active.positionConfirmed)
        val session = embySession.value
        // Report if media was loaded or the item is an Emby item with a session, unless the session
        // was already finalized.
        val finalized = sessionFinalized.value
        val hasEmby = reportItem.embyItemId != null && session != null
        // Released synchronously in dispose. The report coroutine only sees the values captured
        // above.
        engines.releaseAll()
        // Clear this screen's pending request.
        if (graph.playbackGateway.pending === request) graph.playbackGateway.pending = null
        if ((hadMedia || hasEmby) && !finalized) {
            // Launched on the app scope, keyed by the item's resume key.
            graph.playbackGateway.launchProgress(graph.appScope, reportItem.recordingResumeKey, finalizing = true) {
                // Session and position are the pre-release snapshots, so later state changes
                // cannot alter this report.
                finalizeCurrentReport(reportMutex, graph, reportItem, session, positionForReport, reportDuration)
            }
        }
    }
}
