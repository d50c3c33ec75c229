/*
 * Plays a queue of VOD items full screen and picks ExoPlayer or VLC for each item, falling back to
 * VLC when ExoPlayer fails. It also opens Emby playback sessions and saves resume progress to
 * local stores and to Emby, and draws the loading, OSD, up-next, error and track-picker overlays.
 * One load effect, keyed on index, tuneTick and reloadTick, stops the engine, works out the start
 * position and engine, and loads the media. Engine events arrive through a relay and change state
 * or bump those ticks to start another load. A playToken ties each event and fallback flag to one
 * load, and the sessionFinalized flag lets each exit path send one finished report, with all
 * reports run under a shared mutex.
 */
package com.solrivia.app.playback

import android.net.Uri
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource
import androidx.navigation.NavController
import com.solrivia.app.AppGraph
import com.solrivia.app.core.Outcome
import com.solrivia.app.core.getOrNull
import com.solrivia.app.core.outcomeOf
import com.solrivia.app.data.catalog.PlaybackItem
import com.solrivia.app.data.emby.EmbyEmbeddedSubtitle
import com.solrivia.app.data.emby.EmbyPlayMethod
import com.solrivia.app.data.emby.EmbySession
import com.solrivia.app.data.emby.EmbyTls
import com.solrivia.app.data.resume.ResumeEntry
import com.solrivia.app.playback.engine.Decision
import com.solrivia.app.playback.engine.EngineChoice
import com.solrivia.app.playback.engine.EngineFallback
import com.solrivia.app.playback.engine.EngineKind
import com.solrivia.app.playback.engine.EngineVideo
import com.solrivia.app.playback.engine.ExoEngine
import com.solrivia.app.playback.engine.ExoFailure
import com.solrivia.app.playback.engine.LiveEngineCallbacks
import com.solrivia.app.playback.engine.LiveEngineCallbacksRelay
import com.solrivia.app.playback.engine.MediaState
import com.solrivia.app.playback.engine.SidecarSubtitle
import com.solrivia.app.playback.engine.VlcFailure
import com.solrivia.app.playback.engine.VlcFailureKind
import com.solrivia.app.playback.engine.VodEngineHost
import com.solrivia.app.playback.engine.VodEngineKey
import com.solrivia.app.playback.engine.VodEngineKeys
import com.solrivia.app.playback.engine.VodFallbackContext
import com.solrivia.app.playback.engine.VodLoad
import com.solrivia.app.playback.engine.hasMedia
import com.solrivia.app.ui.common.TvButton
import com.solrivia.app.ui.common.TvOutlinedButton
import com.solrivia.app.ui.common.onKey
import com.solrivia.app.ui.common.rememberOkLongPress
import com.solrivia.app.ui.details.MediaInfo
import com.solrivia.app.ui.details.mediaInfoLine
import com.solrivia.app.ui.mode.LocalIsMobile
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

// ---------- Helpers ----------

private fun formatMs(ms: Long): String {
    // Whole seconds, never negative. For example, 3_725_000 ms gives 3725 s and prints "1:02:05";
    // 65_000 ms prints "1:05"; a negative value prints "0:00".
    val total = (ms / 1000).coerceAtLeast(0)
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

private const val UP_NEXT_SECONDS = 10

/**
 * Persist VOD progress to the recording resume store, the Xtream resume store
 * and, for Emby items, report it to the Emby server.
 */
internal suspend fun persistVodProgress(
    graph: AppGraph,
    item: PlaybackItem,
    session: EmbySession?,
    positionMs: Long,
    playerDurationMs: Long,
    finished: Boolean,
    isPaused: Boolean = false,
    embyProgressAllowed: Boolean = true,
) {
    // The player's duration wins when it is positive. Otherwise the item's duration is used, and 0
    // when neither is known. With 0 the completion test below is false, so an unknown length never
    // counts as finished.
    val duration = if (playerDurationMs > 0) playerDurationMs else (item.durationMs ?: 0L)
    // Consider playback complete when >= 95% watched; avoid storing a resume
    // position that is trivially small (< 15 seconds).
    val isCompleted = duration > 0 && positionMs >= (duration * 95 / 100)

    // Save the recording resume position.
    item.recordingResumeKey?.let { key ->
        graph.recordingResume.save(key, positionMs, duration)
    }

    // Update the local resume store for Xtream sources.
    item.xtreamResumeKey?.let { resumeKey ->
        if (isCompleted) {
            // Completed means at least 95% watched. For a 3_600_000 ms title that is 3_420_000 ms
            // or more, and the stored resume entry is dropped.
            graph.resume.remove(resumeKey)
        } else if (positionMs > 15_000L) {
            // Only positions past 15 s and short of completion are kept. Each call replaces the
            // entry for the key and stamps it with the sync clock.
            graph.resume.upsert(
                ResumeEntry(
                    key = resumeKey,
                    title = item.title,
                    containerExt = item.containerExt.orEmpty(),
                    imageUrl = item.imageUrl,
                    positionMs = positionMs,
                    durationMs = duration,
                    updatedAt = graph.syncClock.now(),
                )
            )
        } else {
            // Too short to resume — remove any stale entry
            graph.resume.remove(resumeKey)
        }
    }

    // Report playback state to Emby.
    val embyItemId = item.embyItemId ?: return
    // Without a session the report still goes out, marked as direct play and with no session or
    // source ids.
    val playMethod = session?.playMethod ?: EmbyPlayMethod.DIRECT_PLAY
    // A finished report always goes to Emby as stopped, even when embyProgressAllowed is false.
    // The recording and Xtream stores above are updated in either case.
    if (finished) {
        graph.emby.reportStopped(
            itemId = embyItemId,
            positionMs = positionMs,
            playSessionId = session?.playSessionId,
            mediaSourceId = session?.mediaSourceId,
            playMethod = playMethod,
        )
    } else if (embyProgressAllowed) {
        // Progress reports are skipped while the caller says the Emby session has not been
        // announced yet.
        graph.emby.reportProgress(
            itemId = embyItemId,
            positionMs = positionMs,
            isPaused = isPaused,
            playSessionId = session?.playSessionId,
            mediaSourceId = session?.mediaSourceId,
            playMethod = playMethod,
        )
    }
}


/**
 * Full-screen player for the queue held in playbackGateway.pending. It keeps all playback state in
 * remembered Compose state shared by the engine callbacks, the effects and the key handlers, and
 * it leaves at once when nothing is pending.
 */
@Composable
fun PlaybackScreen(graph: AppGraph, nav: NavController) {
    // The request is read once per composition and kept, so later changes to pending do not reach
    // this screen.
    val request = remember { graph.playbackGateway.pending }
    // With no request, the screen pops itself on first composition and renders nothing.
    if (request == null) {
        LaunchedEffect(Unit) { nav.popBackStack() }
        return
    }
    // Drop a finalize job that already completed so the next open doesn't wait on it.
    remember {
        // A finalize job that has already finished is cleared so the Emby open below does not wait
        // on it. One that is still running stays, and the load effect waits on it for up to 6 s.
        val finalizeJob = graph.playbackGateway.finalizeJob
        if (finalizeJob == null || !finalizeJob.isActive) {
            graph.playbackGateway.finalizeJob = null
        }
        true
    }
    // Clamps the start index into the queue. For example, startIndex 7 with 5 items gives 4.
    var index by remember { mutableIntStateOf(request.startIndex.coerceIn(0, request.items.size - 1)) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var errorHint by remember { mutableStateOf<String?>(null) }
    var opening by remember { mutableStateOf(false) }
    var overlayVisible by remember { mutableStateOf(true) }
    // Remembered lambdas and callbacks read the current index through this State, since they
    // capture only the first composition's values.
    val currentIndex = rememberUpdatedState(index)
    var embySession by remember { mutableStateOf<EmbySession?>(null) }
    // A pair of queue index and position in ms; an index of -1 means nothing is recorded. A reload
    // of the same index resumes from here, and reads from other paths are ignored when the index
    // does not match.
    var lastKnownPosition by remember { mutableStateOf(-1 to -1L) }
    // Set by every path that sends a finished report: end of media, engine error, stop, dispose
    // and back. Each load clears it, so at most one finished report is sent per load.
    var sessionFinalized by remember { mutableStateOf(false) }
    // True only after reportStart has run for the current session, or when a session is reused.
    // Periodic Emby progress is sent only while it is true.
    var embySessionOpen by remember { mutableStateOf(false) }
    // Serialises every progress, start and stop write, so reports for one item cannot interleave
    // or arrive out of order.
    val reportMutex = remember { Mutex() }
    // The start position actually used for the current load. It is the fallback report position
    // when the engine has none yet.
    var effectiveStartMs by remember { mutableLongStateOf(0L) }
    // Cleared on ON_STOP. The load effect checks it after each suspension and gives up, so nothing
    // loads while the screen is stopped.
    var lifecycleStarted by remember { mutableStateOf(true) }
    // Each increment restarts the OSD effect below, which shows the bar for at least 3 s.
    var osdNonce by remember { mutableIntStateOf(0) }
    var osdVisible by remember { mutableStateOf(false) }
    var osdPositionMs by remember { mutableLongStateOf(0L) }
    var osdDurationMs by remember { mutableLongStateOf(0L) }
    var osdPaused by remember { mutableStateOf(false) }
    val autoplayNext by graph.prefs.autoplayNext.collectAsState(initial = true)
    val embyAccount by graph.accounts.emby.collectAsState(initial = null)
    // Emby items may only use VLC when no custom TLS trust is set for the account. This is read
    // through the State below inside the remembered callbacks.
    val embyTrusted = EmbyTls.trustFor(embyAccount) != null
    val embyTrustedState = rememberUpdatedState(embyTrusted)
    val pictureSettings by graph.prefs.pictureSettings.collectAsState(initial = PictureSettings())
    var pictureOverride by remember { mutableStateOf<PictureMode?>(null) }
    // A per-session override from the picker wins over the saved default picture mode.
    val pictureMode = pictureOverride ?: pictureSettings.defaultMode
    val autoplayEnabled = rememberUpdatedState(autoplayNext)
    var upNextVisible by remember { mutableStateOf(false) }
    var upNextSeconds by remember { mutableIntStateOf(0) }
    var trackPickerVisible by remember { mutableStateOf(false) }
    var noticeText by remember { mutableStateOf<String?>(null) }
    val coroutineScope = rememberCoroutineScope()
    var subtitleJob by remember { mutableStateOf<Job?>(null) }
    var subtitleLoading by remember { mutableStateOf<EmbyEmbeddedSubtitle?>(null) }
    var pendingSubtitle by remember { mutableStateOf<EmbeddedSubtitles.Pick?>(null) }
    // Queue index paired with the embedded subtitle indices loaded as sidecars for that load. The
    // picker offers only the embedded subtitles not in this set.
    var attachedEmbedded by remember { mutableStateOf(-1 to emptySet<Int>()) }
    var pauseOnReady by remember { mutableStateOf(false) }
    // Queue index paired with the sidecar id chosen for that load, or null when none was chosen.
    var appliedSubtitle by remember { mutableStateOf<Pair<Int, String?>>(-1 to null) }
    // Bumping tuneTick starts a fresh load with a new playToken, which clears every per-token
    // fallback flag.
    var tuneTick by remember { mutableIntStateOf(0) }
    // Bumping reloadTick reloads under the same playToken, so flags such as vlcForToken and
    // exoRetryForToken survive into the next load. Fallback retries, VLC switches and subtitle
    // attaches use it.
    var reloadTick by remember { mutableIntStateOf(0) }
    // Each (index, tuneTick) load gets a new playToken; the *ForToken states
    // record which load an engine event or fallback step belongs to.
    var playToken by remember { mutableIntStateOf(0) }
    // Starts at -1 so the first run of the load effect always takes a new token.
    var tokenIndex by remember { mutableIntStateOf(-1) }
    // Holds the last item sent to history. The compare-and-set in the load effect lets reloads of
    // the same item skip recording again.
    val historyRecorded = remember { AtomicReference<PlaybackItem?>(null) }
    // Together with tokenIndex, this tells a real retune apart from a plain reload in the load
    // effect.
    var tokenTuneTick by remember { mutableIntStateOf(-1) }
    // Set to playToken just before engine.load. Callbacks compare against it to ignore events from
    // loads that were stopped or replaced.
    var loadedToken by remember { mutableIntStateOf(-1) }
    var readyToken by remember { mutableIntStateOf(-1) }
    // Marks that ExoPlayer failed and this token was switched to VLC. The next reload then forces
    // VLC, and further ExoPlayer events are ignored.
    var vlcForToken by remember { mutableIntStateOf(-1) }
    // Set whenever VLC was activated for this token. The fallback decision uses it so VLC is not
    // tried twice.
    var vlcTriedForToken by remember { mutableIntStateOf(-1) }
    // When equal to playToken, the first VLC frame stores VLC as the auto choice for this item's
    // key.
    var vlcRememberForToken by remember { mutableIntStateOf(-1) }
    // The engineEdits value captured when VLC was armed. It is passed to rememberAutoVlc with the
    // remembered choice.
    var rememberEditsForToken by remember { mutableIntStateOf(-1) }
    // Set when VLC was chosen from a remembered auto choice. A VLC NO_VIDEO failure under this
    // token then forgets that choice.
    var vlcMemoryForToken by remember { mutableIntStateOf(-1) }
    // Set when VLC came from the queue flag rather than a failure on this item.
    var queueForToken by remember { mutableIntStateOf(-1) }
    // Marks that ExoPlayer was already retried once for this token.
    var exoRetryForToken by remember { mutableIntStateOf(-1) }
    // Set when VLC reached ready on a loaded token. It separates "VLC played then failed" from
    // "neither engine played".
    var vlcPlayedForToken by remember { mutableIntStateOf(-1) }
    var exoErrorName by remember { mutableStateOf<String?>(null) }
    // Once VLC has rendered after an UNPLAYABLE switch, this flag carries the VLC choice on to
    // later items in the queue that have a key.
    var queueVlc by remember { mutableStateOf(false) }
    // Asks the next load to reuse the open Emby session instead of starting a new one. It is read
    // and cleared once per load.
    var keepSessionOnReload by remember { mutableStateOf(false) }
    // When it equals the index being loaded, that load starts at 0 and ignores every stored resume
    // position.
    var startOverIndex by remember { mutableIntStateOf(-1) }
    // Bumped on engine track changes so the picker rebuilds its audio and subtitle lists.
    var tracksNonce by remember { mutableIntStateOf(0) }
    var vlcSwitchReason by remember { mutableStateOf<String?>(null) }

    // Drops any embedded subtitle download in flight and any pick still waiting to be applied.
    fun cancelSubtitleFetch() {
        subtitleJob?.cancel()
        subtitleJob = null
        subtitleLoading = null
        pendingSubtitle = null
    }

    // Engine memory is scoped by the first item that has an engine key. Items under another scope
    // get no key, so no engine choice is stored or used for them.
    val scope = remember { request.items.firstNotNullOfOrNull { it.engineKey?.scope } }
    // No view model exists when no item has a key. The decision logic then always surfaces errors.
    // The key includes the scope, so each scope gets its own instance.
    val vodVm: VodEngineViewModel? = scope?.let { s ->
        viewModel<VodEngineViewModel>(
            key = "vodEngine:$s",
            factory = object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    VodEngineViewModel(graph, s) as T
            },
        )
    }
    val isMobile = LocalIsMobile.current
    val isMobileState = rememberUpdatedState(isMobile)
    // Returns the item's key only when it belongs to this screen's scope, and null otherwise.
    val keyFor: (Int) -> VodEngineKey? = remember {
        { i: Int ->
            val key = request.items[i].engineKey
            if (key == null || key.scope != scope) null else key
        }
    }
    // The engine host is built with the relay before the callbacks exist. The relay's target is
    // filled in later in this composition.
    val relay = remember { LiveEngineCallbacksRelay() }
    // The host is built with the first isMobile value; later changes reach it only through
    // touchControls below.
    val engines = remember { VodEngineHost(graph, relay, isMobile) }
    // Sends the finished report once for the given index. For the position it prefers the engine's
    // live value, then a lastKnownPosition for the same index, then the start position. For
    // example, with the engine at 0 and lastKnownPosition (2, 60_000) for index 2, the report uses
    // 60_000.
    val finalizeCurrent: (Int) -> Unit = remember {
        { idx: Int ->
            if (!sessionFinalized) {
                sessionFinalized = true
                val item = request.items[idx]
                val session = embySession
                val positionMs = engines.active.positionMs.takeIf { it > 0L }
                    ?: lastKnownPosition.takeIf { it.first == idx }?.second
                    ?: effectiveStartMs
                val durationMs = engines.active.durationMs
                // Handed the app-wide scope rather than the composition scope, with the recording
                // key and finished = true.
                graph.playbackGateway.launchProgress(graph.appScope, item.recordingResumeKey, true) {
                    reportMutex.withLock {
                        persistVodProgress(graph, item, session, positionMs, durationMs, finished = true)
                    }
                }
            }
        }
    }
    // Saves progress without finishing the session. It also sets lastKnownPosition so the coming
    // reload resumes at the same point.
    val captureForReload: (Int) -> Unit = remember {
        { idx: Int ->
            val item = request.items[idx]
            val positionMs = engines.active.positionMs.takeIf { it > 0L } ?: effectiveStartMs
            val durationMs = engines.active.durationMs
            lastKnownPosition = idx to positionMs
            val session = embySession
            graph.playbackGateway.launchProgress(graph.appScope, item.recordingResumeKey, false) {
                reportMutex.withLock {
                    persistVodProgress(graph, item, session, positionMs, durationMs, finished = false)
                }
            }
        }
    }

    // Engine events for the active engine, delivered through the relay. Each handler checks
    // playToken first, so late events from replaced loads change nothing.
    val callbacks = remember {
        object : LiveEngineCallbacks {
            /**
             * Builds the fallback context from the current token's flags. These say whether the
             * load reached ready or was loaded, whether VLC was tried or ExoPlayer retried, and
             * whether VLC can run here. They also say whether the item has a key, whether the
             * source admits VLC, and whether the configured engine allows fallback.
             */
            private fun decide(f: ExoFailure): Decision {
                // Without a view model there is no engine memory or config, so every ExoPlayer
                // failure is shown as is.
                val vm = vodVm ?: return Decision.Surface
                val idx = currentIndex.value
                val item = request.items[idx]
                val key = keyFor(idx)
                val context = VodFallbackContext(
                    readyToken == playToken,
                    loadedToken == playToken,
                    vlcTriedForToken == playToken,
                    exoRetryForToken == playToken,
                    engines.vlcAvailable && !isMobileState.value,
                    key != null,
                    if (item.embyItemId != null) !embyTrustedState.value else VodEngineKeys.sourceAllowsVlc(item.url),
                    EngineChoice.fallbackAllowed(
                        if (key != null) VodEngineKeys.effectiveOverride(vm.config, key) else null,
                        vm.config.default,
                    ),
                )
                val decision = EngineFallback.decideVod(f, context)
                Log.d(
                    "VodEngine",
                    "fallback key=$scope:${key?.item} code=${f.errorCode} http=${f.httpStatus}" +
                        " support=${f.rendererFormatSupport} flags=tracks:${f.tracksUnplayable}" +
                        " played=${context.playedBefore} tried=${context.vlcTried} usable=${context.vlcUsable}" +
                        " src=${VodEngineKeys.sourceAllowsVlc(item.url)} -> $decision",
                )
                return decision
            }

            /**
             * Arms VLC for the current token and bumps reloadTick rather than tuneTick. The token
             * then stays the same, and the load effect sees vlcForToken and forces VLC for the
             * retry.
             */
            private fun switchToVlc(decision: Decision.SwitchToVlc, errorName: String, idx: Int) {
                vlcForToken = playToken
                vlcRememberForToken = if (decision.remember) playToken else -1
                vlcSwitchReason = decision.reason
                // Captures the engineEdits value now, at the moment VLC is armed, for use when VLC
                // is later remembered.
                rememberEditsForToken = keyFor(idx)?.let { vodVm?.engineEdits(it) } ?: -1
                exoErrorName = errorName
                captureForReload(idx)
                // Keeps the Emby session across the engine switch while it is still open.
                keepSessionOnReload = embySession != null && !sessionFinalized
                noticeText = "ExoPlayer couldn't play this title. Trying VLC\u2026"
                reloadTick++
            }

            /**
             * Fires when an engine reports ready for the current load.
             */
            override fun onReady(kind: EngineKind) {
                readyToken = playToken
                // VLC counts as having played only when its ready belongs to a token that was
                // actually loaded.
                if (kind == EngineKind.VLC && loadedToken == playToken) {
                    vlcPlayedForToken = playToken
                }
                // A subtitle reload that began while paused pauses again as soon as the new load
                // is ready.
                if (pauseOnReady) {
                    pauseOnReady = false
                    engines.active.pause()
                    osdNonce++
                }
                // On mobile, a ready after the session was finalized starts a fresh load through
                // tuneTick. It resumes from the engine's position, or starts over when that
                // position is 0.
                if (isMobileState.value && sessionFinalized) {
                    upNextVisible = false
                    val positionMs = engines.active.positionMs.coerceAtLeast(0L)
                    if (positionMs > 0L) {
                        lastKnownPosition = currentIndex.value to positionMs
                        startOverIndex = -1
                    } else {
                        lastKnownPosition = -1 to 0L
                        startOverIndex = currentIndex.value
                    }
                    tuneTick++
                }
            }

            /**
             * Runs on a rendered frame. Only VLC frames for the loaded token count.
             */
            override fun onRendered() {
                if (engines.active.kind != EngineKind.VLC) return
                if (loadedToken != playToken) return
                // The first VLC frame after an UNPLAYABLE switch turns on queueVlc, so the next
                // items also start on VLC.
                if (queueForToken != playToken && vlcSwitchReason == "UNPLAYABLE") {
                    queueVlc = true
                }
                // The rest runs only when this token asked to remember VLC.
                if (vlcRememberForToken != playToken) return
                val key = keyFor(currentIndex.value) ?: return
                // The stored reason is "QUEUE" for queue-driven VLC, otherwise the ExoPlayer error
                // name, or an empty string.
                val reason = if (queueForToken == playToken) "QUEUE" else exoErrorName ?: ""
                vodVm?.rememberAutoVlc(key, reason, rememberEditsForToken)
                // Cleared so later frames of the same load do not write again.
                vlcRememberForToken = -1
            }

            override fun onTracksChanged() {
                tracksNonce++
            }

            /**
             * ExoPlayer loaded but found no playable tracks. This becomes a synthetic failure with
             * code 0, and only a SwitchToVlc decision acts on it; any other decision lets playback
             * go on.
             */
            override fun onExoTracksUnplayable(reason: String) {
                if (vlcForToken == playToken) return
                val idx = currentIndex.value
                val decision = decide(ExoFailure(errorCode = 0, tracksUnplayable = true))
                if (decision is Decision.SwitchToVlc) {
                    switchToVlc(decision, "TRACKS", idx)
                }
            }

            /**
             * Any VLC failure ends this load with an error shown, unless the failure belongs to an
             * old token.
             */
            override fun onVlcFailure(f: VlcFailure) {
                if (loadedToken != playToken) return
                val idx = currentIndex.value
                val item = request.items[idx]
                val key = keyFor(idx)
                // VLC chosen from memory that shows no video has its remembered choice dropped, so
                // later loads stop picking VLC from memory.
                if (f.kind == VlcFailureKind.NO_VIDEO && vlcMemoryForToken == playToken) {
                    if (key != null) {
                        vodVm?.forgetAutoVlc(key)
                    }
                    vlcRememberForToken = -1
                }
                // A VLC failure on a queue-driven load turns the queue off for the following
                // items.
                if (queueForToken == playToken) {
                    queueVlc = false
                }
                Log.d("VodEngine", "vlc ${f.kind} key=$scope:${key?.item} -> SURFACE")
                // Picks the message: both engines failed when VLC was armed after an ExoPlayer
                // error and never played, a file-open message for file: URLs, and otherwise VLC's
                // own message.
                errorMessage = if (vlcForToken == playToken && vlcPlayedForToken != playToken) {
                    "Neither ExoPlayer nor VLC could play this title (ExoPlayer: ${exoErrorName ?: "TRACKS"}; VLC: ${f.message})"
                } else if (f.kind == VlcFailureKind.OPEN && item.url.startsWith("file:", ignoreCase = true)) {
                    "VLC couldn't open this file"
                } else {
                    f.message
                }
                errorHint = "Press OK to retry"
                finalizeCurrent(idx)
            }

            /**
             * ExoPlayer errors are ignored once this token has switched to VLC.
             */
            override fun onExoError(error: PlaybackException) {
                if (vlcForToken == playToken) return
                // Walks the cause chain to find an HTTP status error, whose code feeds both the
                // decision and the message.
                val http = generateSequence<Throwable>(error) { it.cause }
                    .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
                    .firstOrNull()
                val idx = currentIndex.value
                val decision = decide(ExoEngine.failureOf(error, http?.responseCode))
                when (decision) {
                    // Reloads on ExoPlayer under the same token. exoRetryForToken makes the next
                    // failure of this load decide differently.
                    Decision.RetryExo -> {
                        exoRetryForToken = playToken
                        captureForReload(idx)
                        keepSessionOnReload = embySession != null && !sessionFinalized
                        reloadTick++
                        return
                    }
                    is Decision.SwitchToVlc -> {
                        switchToVlc(decision, error.errorCodeName, idx)
                        return
                    }
                    is Decision.SurfaceWithHint -> errorHint = decision.hint
                    Decision.Surface -> Unit
                }
                errorMessage = when {
                    // A 403 gets a fixed explanation, other HTTP codes show the status, and
                    // anything else shows ExoPlayer's error code name.
                    http != null && http.responseCode == 403 ->
                        "Stream refused (403): line connection limit hit, or channel offline"
                    http != null -> "HTTP ${http.responseCode} from server"
                    else -> error.errorCodeName
                }
                finalizeCurrent(idx)
            }

            /**
             * Ignores the end event of an ExoPlayer instance that was being replaced after a VLC
             * switch. Handles only the loaded token before it is finalized.
             */
            override fun onEnded() {
                if (vlcForToken == playToken && engines.active.kind == EngineKind.EXO) return
                if (loadedToken == playToken && !sessionFinalized) {
                    opening = false
                    val idx = currentIndex.value
                    val item = request.items[idx]
                    sessionFinalized = true
                    val durationMs = engines.active.durationMs
                    // The finished position is VLC's own position, falling back to the duration,
                    // or for ExoPlayer the duration when it is known. A finished title therefore
                    // reports the end and counts as completed.
                    val positionMs = if (engines.active.kind == EngineKind.VLC) {
                        engines.active.positionMs.takeIf { it > 0L } ?: durationMs
                    } else if (durationMs <= 0L) {
                        engines.active.positionMs
                    } else {
                        durationMs
                    }
                    val session = embySession
                    graph.playbackGateway.launchProgress(graph.appScope, item.recordingResumeKey, true) {
                        reportMutex.withLock {
                            persistVodProgress(graph, item, session, positionMs, durationMs, finished = true)
                        }
                    }
                    // The next load of this same item starts from 0 instead of the end position.
                    lastKnownPosition = -1 to 0L
                    startOverIndex = idx
                    // The up-next countdown appears only with autoplay on and another item in the
                    // queue.
                    if (autoplayEnabled.value && idx + 1 < request.items.size) {
                        upNextVisible = true
                    }
                }
            }
        }
    }
    // Connects the relay to these callbacks once, before any effect loads media.
    remember {
        relay.target = callbacks
        true
    }

    // Passes mobile mode to the host, which was built with the first value. This runs again
    // whenever the active engine changes.
    LaunchedEffect(engines.active, isMobile) {
        engines.touchControls = isMobile
    }

    // Loads the current item. It resets state, works out the start position, picks the engine,
    // opens or reuses an Emby session, builds subtitles and calls engine.load. It is restarted,
    // and the old run cancelled, by any change of index, tuneTick or reloadTick.
    LaunchedEffect(index, tuneTick, reloadTick) {
        // Subtitle picks and pause-on-ready belong to one item, so they survive reloads of the
        // same index but not a move to another item.
        if (index != tokenIndex) {
            subtitleJob?.cancel()
            subtitleJob = null
            subtitleLoading = null
            pendingSubtitle = null
            pauseOnReady = false
        }
        // A new item or a retune starts a new token and clears every per-token flag. A plain
        // reloadTick bump keeps them.
        if (index != tokenIndex || tuneTick != tokenTuneTick) {
            playToken++
            tokenIndex = index
            tokenTuneTick = tuneTick
            loadedToken = -1
            readyToken = -1
            vlcForToken = -1
            vlcTriedForToken = -1
            vlcRememberForToken = -1
            rememberEditsForToken = -1
            vlcMemoryForToken = -1
            queueForToken = -1
            exoRetryForToken = -1
            vlcPlayedForToken = -1
            exoErrorName = null
            vlcSwitchReason = null
        }
        // Only items with an Xtream resume key go to history. The compare-and-set marks the item
        // first, and a failed record clears the mark so a later load can try again.
        val item = request.items[index]
        val recorded = historyRecorded.get()
        // Record history once per item, even across reloads.
        if (item !== recorded && historyRecorded.compareAndSet(recorded, item) && item.xtreamResumeKey != null) {
            graph.appScope.launch {
                runCatching { graph.history.record(item) }
                    .onFailure { historyRecorded.compareAndSet(item, null) }
            }
        }
        // The old media is stopped and the overlays reset before any suspension, so nothing from
        // the old load stays visible.
        errorMessage = null
        errorHint = null
        overlayVisible = true
        opening = true
        trackPickerVisible = false
        engines.active.stop()
        engines.active.resetTrackSelection()
        // A load started while stopped does nothing. ON_START bumps tuneTick to load again.
        if (!lifecycleStarted) return@LaunchedEffect
        var startMs: Long
        if (startOverIndex == index) {
            startMs = 0L
            startOverIndex = -1
        } else {
            // Normal start position: the item's own start, raised to the Xtream resume point if
            // that is later, replaced by a stored recording position when one exists, and finally
            // replaced by lastKnownPosition for this index. For example, item start 0, Xtream
            // 120_000 and lastKnown (index, 300_000) gives 300_000.
            startOverIndex = -1
            startMs = item.startPositionMs
            if (!item.ignoreStoredResume && item.xtreamResumeKey != null) {
                startMs = maxOf(startMs, graph.resume.positionFor(item.xtreamResumeKey) ?: 0L)
            }
            if (!item.ignoreStoredResume && item.recordingResumeKey != null) {
                // Waits for pending recording saves, such as the finished report from a stop, so
                // the stored position read next is current.
                graph.playbackGateway.awaitRecordingWrites(item.recordingResumeKey)
                startMs = graph.recordingResume.positionFor(item.recordingResumeKey) ?: startMs
                if (!lifecycleStarted) return@LaunchedEffect
            }
            if (lastKnownPosition.first == index && lastKnownPosition.second > 0L) {
                startMs = lastKnownPosition.second
            }
        }
        effectiveStartMs = startMs
        // A new load starts unfinalized, with its Emby session not yet announced.
        sessionFinalized = false
        embySessionOpen = false
        // The reuse request is used once and cleared, so only this load can reuse the session.
        val keepSession = keepSessionOnReload
        keepSessionOnReload = false
        // The engine config must be loaded before the override, remembered choice and default are
        // read.
        vodVm?.awaitConfig()
        if (!lifecycleStarted) return@LaunchedEffect
        val key = keyFor(index)
        val config = vodVm?.config
        // VLC is never offered on mobile or when the runtime is missing.
        val vlcUsable = engines.vlcAvailable && !isMobileState.value
        // The trust check reads the current account directly rather than the collected state.
        // Non-Emby items use the URL check instead.
        val embyUntrusted = if (item.embyItemId == null) {
            true
        } else {
            EmbyTls.trustFor(graph.accounts.currentEmby()) == null
        }
        val vlcAllowed = key != null && config != null && vlcUsable &&
            (if (item.embyItemId == null) VodEngineKeys.sourceAllowsVlc(item.url) else embyUntrusted)
        // The stamp stored with a remembered auto choice is passed along with the view model's
        // current stamp to resolve.
        val stamp = if (key != null && config != null) config.auto?.get(key.item)?.stamp else null
        // The final argument forces VLC when this token was armed by an ExoPlayer failure, or when
        // the queue flag is on and the item has a key.
        val resolution = EngineChoice.resolve(
            if (key != null && config != null) VodEngineKeys.effectiveOverride(config, key) else null,
            config?.default,
            stamp,
            vodVm?.stamp ?: "",
            vlcAllowed,
            false,
            vlcForToken == playToken || queueVlc && key != null,
        )
        // activate can return ExoPlayer even when VLC was asked for, which the block below
        // handles.
        val engine = engines.activate(resolution.kind)
        // ON_STOP or a failure callback may have finalized the session while the engine was being
        // activated.
        if (!lifecycleStarted || sessionFinalized) return@LaunchedEffect
        if (resolution.kind == EngineKind.VLC && engine.kind == EngineKind.EXO) {
            // A VLC switch after an ExoPlayer failure cannot go on without VLC, so the ExoPlayer
            // error is shown. Queue-driven VLC is dropped and ExoPlayer continues.
            if (vlcForToken == playToken) {
                errorMessage = exoErrorName ?: "VLC is not available on this device"
                errorHint = "Press OK to retry"
                finalizeCurrent(index)
                return@LaunchedEffect
            }
            if (queueVlc || queueForToken == playToken) {
                queueVlc = false
                Log.d("VodEngine", "queue dropped: VLC unavailable")
            }
            Log.d("VodEngine", "VLC unavailable; continuing on ExoPlayer")
        }
        // VLC armed without a failure on this item comes from the queue. It is marked as
        // queue-driven and set to be remembered once it renders.
        if (engine.kind == EngineKind.VLC && resolution.source == EngineChoice.Source.ARMED &&
            vlcForToken != playToken
        ) {
            queueForToken = playToken
            vlcRememberForToken = playToken
            rememberEditsForToken = key?.let { vodVm?.engineEdits(it) } ?: -1
        }
        // Recorded so the fallback decision and a NO_VIDEO failure know how VLC was chosen.
        if (engine.kind == EngineKind.VLC) {
            vlcTriedForToken = playToken
            if (resolution.source == EngineChoice.Source.MEMORY) {
                vlcMemoryForToken = playToken
            }
        }
        Log.d(
            "VodEngine",
            "choice scope=$scope item=${key?.item} default=${config?.default}" +
                " armed=${vlcForToken == playToken} queue=${queueForToken == playToken}" +
                " src=${item.url.substringBefore(':', "?")} -> ${resolution.kind} (${resolution.source})",
        )
        var url = item.url
        // Reuse needs a caller's request, an Emby item and a session that is still held.
        val reuseSession = keepSession && item.embyItemId != null && embySession != null
        if (item.embyItemId != null) {
            if (reuseSession) {
                // embySession is non-null here because reuseSession checked it. The session counts
                // as already announced.
                url = embySession!!.url
                embySessionOpen = true
            } else {
                // Let the previous session's stop report finish before opening a new one.
                graph.playbackGateway.finalizeJob?.takeIf { it.isActive }?.let { finalizeJob ->
                    withTimeoutOrNull(6000L) { finalizeJob.join() }
                }
                if (!lifecycleStarted) return@LaunchedEffect
                // Cleared before the new session opens, so no report can be tied to the old
                // session while this one is starting.
                embySession = null
                val quality = graph.prefs.embyQuality.first()
                // An open failure shows the message and stops the load without a finished report,
                // as no session was opened.
                val outcome = outcomeOf { graph.emby.startPlayback(item.embyItemId, startMs, quality) }
                val opened = when (outcome) {
                    is Outcome.Ok -> outcome.value
                    is Outcome.Err -> {
                        errorMessage = outcome.message
                        return@LaunchedEffect
                    }
                }
                embySession = opened
                url = opened.url
                Log.d("VodEngine", "emby quality=${quality.key} $opened")
                // Stopped while the session was opening: the new session is closed at once with a
                // stopped report at the start position, and nothing loads.
                if (!lifecycleStarted) {
                    val session = embySession
                    if (session != null && !sessionFinalized) {
                        sessionFinalized = true
                        graph.playbackGateway.launchProgress(graph.appScope, item.recordingResumeKey, true) {
                            reportMutex.withLock { graph.emby.reportStopped(item.embyItemId, startMs, session.playSessionId, session.mediaSourceId, session.playMethod) }
                        }
                    }
                    return@LaunchedEffect
                }
            }
        }
        // Embedded subtitles come only from the cache; items with no session get none here.
        val embedded = if (item.embyItemId == null) {
            emptyList()
        } else {
            embySession?.let { session ->
                graph.emby.cachedEmbeddedSubtitles(item.embyItemId, session, graph.embySubtitles)
            } ?: emptyList()
        }
        if (!lifecycleStarted) return@LaunchedEffect
        // Emby sidecars are the server's subtitle files plus cached embedded tracks, each loaded
        // from a local file as srt under its sidecarId.
        val sidecars = if (item.embyItemId != null) {
            (embySession?.subtitles ?: emptyList()).map {
                SidecarSubtitle(it.url, it.format, it.language, it.label)
            } + embedded.map { (subtitle, file) ->
                SidecarSubtitle(
                    Uri.fromFile(file).toString(),
                    "srt",
                    subtitle.language,
                    subtitle.label,
                    EmbeddedSubtitles.sidecarId(subtitle.index),
                )
            }
        } else {
            emptyList()
        }
        // A pending pick applies only to the same item, and its sidecar id only when that sidecar
        // is in this load.
        val pick = pendingSubtitle?.takeIf { it.index == index }
        val sidecarId = pick?.sidecarId?.takeIf { id -> sidecars.any { it.id == id } }
        pendingSubtitle = null
        // Keeps the paused state from when the subtitle was picked.
        pauseOnReady = pick != null && pick.paused
        appliedSubtitle = index to sidecarId
        attachedEmbedded = index to embedded.map { it.first.index }.toSet()
        // Set before load so events coming from this load pass the loadedToken checks in the
        // callbacks.
        loadedToken = playToken
        val adaptiveHls = item.embyItemId != null && embySession?.adaptiveHls == true
        engine.load(VodLoad(url, startMs, sidecars, "Lavf53.32.100", adaptiveHls, sidecarId))
        // Shows the OSD as each load starts.
        osdNonce++
        if (item.embyItemId != null && !reuseSession) {
            val session = embySession
            graph.appScope.launch {
                reportMutex.withLock {
                    if (session != null && embySession === session && !sessionFinalized) {
                        graph.emby.reportStart(item.embyItemId, startMs, session.playSessionId, session.mediaSourceId, session.playMethod)
                        embySessionOpen = true
                    }
                }
            }
        }
        // The start overlay hides 3.5 s after the load is handed to the engine, unless the effect
        // was restarted first.
        delay(3500L)
        overlayVisible = false
    }

    // Periodic progress report while the item plays.
    LaunchedEffect(index) {
        val item = request.items[index]
        while (true) {
            // Reports only while a session is running and media is attached, and only once the
            // engine shows a position or is ready.
            delay(15000L)
            if (!sessionFinalized && engines.active.hasMedia) {
                val positionMs = engines.active.positionMs
                if (positionMs > 0L || engines.active.mediaState == MediaState.READY) {
                    // Only a confirmed positive position is kept as lastKnownPosition for later
                    // reloads and exits.
                    if (positionMs > 0L && engines.active.positionConfirmed) {
                        lastKnownPosition = index to positionMs
                    }
                    val reportMs = VodReportPosition.of(
                        positionMs,
                        engines.active.mediaState == MediaState.READY,
                        lastKnownPosition.takeIf { it.first == index }?.second,
                        effectiveStartMs,
                        engines.active.positionConfirmed,
                    )
                    val durationMs = engines.active.durationMs
                    val paused = !engines.active.playWhenReady
                    val session = embySession
                    // Runs in this effect's scope and is joined, so reports never overlap and stop
                    // when the item changes.
                    graph.playbackGateway.launchProgress(this, item.recordingResumeKey) {
                        reportMutex.withLock {
                            if (!sessionFinalized) {
                                persistVodProgress(
                                    graph, item, session, reportMs, durationMs, finished = false,
                                    isPaused = paused, embyProgressAllowed = session != null && embySessionOpen,
                                )
                            }
                        }
                    }.join()
                }
            }
        }
    }

    // Counts 10 down to 1, one second each, and stops early when up next is hidden or the screen
    // is stopped.
    LaunchedEffect(upNextVisible) {
        if (!upNextVisible) return@LaunchedEffect
        for (i in 10 downTo 1) {
            if (!upNextVisible || !lifecycleStarted) return@LaunchedEffect
            upNextSeconds = i
            delay(1000L)
        }
        // After the count runs out, the queue moves to the next item, which starts its own load.
        if (upNextVisible && lifecycleStarted) {
            val next = currentIndex.value + 1
            upNextVisible = false
            if (next < request.items.size) {
                index = next
            }
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Tracks the host lifecycle. Stopping finalizes and stops playback; starting again retunes the
    // current item.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> {
                    // Also makes the load and countdown effects give up at their next check.
                    lifecycleStarted = false
                    upNextVisible = false
                    subtitleJob?.cancel()
                    subtitleJob = null
                    subtitleLoading = null
                    val idx = currentIndex.value
                    val item = request.items[idx]
                    val positionMs = engines.active.positionMs
                    // A positive position becomes the resume point, and any start-over request is
                    // cleared.
                    if (positionMs > 0L) {
                        lastKnownPosition = idx to positionMs
                        startOverIndex = -1
                    }
                    if (!sessionFinalized) {
                        sessionFinalized = true
                        val session = embySession
                        // Reports the start position when the engine has none.
                        val reportMs = if (positionMs > 0L) positionMs else effectiveStartMs
                        val durationMs = engines.active.durationMs
                        graph.playbackGateway.launchProgress(graph.appScope, item.recordingResumeKey, true) {
                            reportMutex.withLock {
                                persistVodProgress(graph, item, session, reportMs, durationMs, finished = true)
                            }
                        }
                    }
                    // The session has been finalized, so a restart must open a new Emby session.
                    keepSessionOnReload = false
                    engines.active.stop()
                }
                Lifecycle.Event.ON_START -> {
                    if (!lifecycleStarted) {
                        // Only a start that follows a stop retunes, which loads with a new token
                        // from lastKnownPosition.
                        lifecycleStarted = true
                        tuneTick++
                    }
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // When the screen leaves composition, a session not yet finalized is reported finished with
    // the same fallback order as finalizeCurrent.
    DisposableEffect(Unit) {
        onDispose {
            if (!sessionFinalized) {
                sessionFinalized = true
                val idx = currentIndex.value
                val item = request.items[idx]
                val session = embySession
                val positionMs = engines.active.positionMs.takeIf { it > 0L }
                    ?: lastKnownPosition.takeIf { it.first == idx }?.second
                    ?: effectiveStartMs
                val durationMs = engines.active.durationMs
                graph.playbackGateway.launchProgress(graph.appScope, item.recordingResumeKey, true) {
                    reportMutex.withLock {
                        persistVodProgress(graph, item, session, positionMs, durationMs, finished = true)
                    }
                }
            }
            engines.active.stop()
        }
    }

    val item = request.items[index]
    val key = keyFor(index)
    // The player menu appears only with engine memory, a key, a source that admits VLC, a usable
    // VLC runtime, and not on mobile.
    val engineMenuAvailable = vodVm != null && key != null &&
        (if (item.embyItemId != null) !embyTrusted else VodEngineKeys.sourceAllowsVlc(item.url)) &&
        graph.vlcRuntime.usable && !isMobile
    val engineOptions = if (engineMenuAvailable && key != null) {
        // The option matching the item's effective override is marked selected; no override
        // selects Auto.
        val override = vodVm?.config?.let { VodEngineKeys.effectiveOverride(it, key) }
        listOf(
            TrackOption("Auto", override == null) {
                // Each option stores the per-item engine, saves the position, drops the queue,
                // keeps the open Emby session, and retunes. The new token clears every fallback
                // flag.
                vodVm?.setItemEngine(key, "auto", asGroup = false)
                captureForReload(index)
                queueVlc = false
                keepSessionOnReload = embySession != null && !sessionFinalized
                tuneTick++
            },
            TrackOption("ExoPlayer", override == "exo") {
                vodVm?.setItemEngine(key, "exo", asGroup = false)
                captureForReload(index)
                queueVlc = false
                keepSessionOnReload = embySession != null && !sessionFinalized
                tuneTick++
            },
            TrackOption("VLC", override == "vlc") {
                vodVm?.setItemEngine(key, "vlc", asGroup = false)
                captureForReload(index)
                queueVlc = false
                keepSessionOnReload = embySession != null && !sessionFinalized
                tuneTick++
            },
        )
    } else {
        emptyList()
    }
    val focusRequester = remember { FocusRequester() }
    // Back finalizes the current item, stops the engine and leaves. It is off while the picker or
    // up next is showing.
    BackHandler(enabled = !trackPickerVisible && !upNextVisible) {
        finalizeCurrent(currentIndex.value)
        engines.active.stop()
        nav.popBackStack()
    }
    // Back while up next is showing cancels the countdown.
    BackHandler(enabled = !trackPickerVisible && upNextVisible) {
        upNextVisible = false
    }
    val press = rememberOkLongPress()
    val boxModifier = Modifier
        .fillMaxSize()
        .background(Color.Black)
        .focusRequester(focusRequester)
        .focusable()
        .onPreviewKeyEvent { event ->
            if (trackPickerVisible || upNextVisible || errorMessage != null) {
                false
            } else {
                press.onKey(event) { trackPickerVisible = true; true }
            }
        }
        .onKeyEvent { event ->
            if (event.type != KeyEventType.KeyDown || trackPickerVisible) return@onKeyEvent false
            when (event.key) {
                // OK means play now on up next, retry on an error, or play/pause otherwise.
                Key.DirectionCenter, Key.Enter -> {
                    when {
                        upNextVisible -> {
                            upNextVisible = false
                            val next = currentIndex.value + 1
                            if (next < request.items.size) {
                                index = next
                            }
                        }
                        errorMessage != null -> {
                            // Retry clears the queue and start-over request, then retunes with a
                            // new token, so the fallback chain runs from the start.
                            errorMessage = null
                            errorHint = null
                            queueVlc = false
                            startOverIndex = -1
                            tuneTick++
                        }
                        engines.active.playWhenReady -> engines.active.pause()
                        else -> engines.active.play()
                    }
                    osdNonce++
                    true
                }
                Key.Menu -> {
                    trackPickerVisible = true
                    true
                }
                Key.DirectionLeft, Key.DirectionRight -> {
                    // Seeks 10 s and clamps at 0. For example, at 4_000 ms a left press goes to 0
                    // rather than -6_000. The target also becomes the resume point.
                    val step = if (event.key == Key.DirectionLeft) -10_000L else 10_000L
                    val target = (engines.active.positionMs + step).coerceAtLeast(0L)
                    engines.active.seekTo(target)
                    lastKnownPosition = currentIndex.value to target
                    osdNonce++
                    true
                }
                else -> false
            }
        }

    // Refreshes the OSD every 500 ms for 3 s, then keeps it while paused until the media ends. A
    // nonce change during this restarts the effect.
    LaunchedEffect(osdNonce) {
        if (osdNonce == 0) return@LaunchedEffect
        osdVisible = true
        repeat(6) {
            osdPositionMs = engines.active.positionMs
            osdDurationMs = engines.active.durationMs
            osdPaused = !engines.active.playWhenReady
            delay(500L)
        }
        // Keep the OSD up while paused.
        while (!engines.active.playWhenReady && engines.active.mediaState != MediaState.ENDED) {
            osdPositionMs = engines.active.positionMs
            osdDurationMs = engines.active.durationMs
            osdPaused = true
            delay(500L)
        }
        osdVisible = false
    }

    // A notice hides after 3.5 s; a new notice restarts the timer.
    LaunchedEffect(noticeText) {
        if (noticeText != null) {
            delay(3500L)
            noticeText = null
        }
    }

    val vmMessageForClear = vodVm?.message
    // The view model's message is cleared 3.5 s after it changes.
    LaunchedEffect(vmMessageForClear) {
        if (vmMessageForClear == null) return@LaunchedEffect
        delay(3500L)
        vodVm?.clearMessage()
    }

    Box(modifier = boxModifier) {
        EngineVideo(engines.active, Modifier.fillMaxSize(), pictureMode)
        val active = engines.active
        val pictureSettled = active.pictureSettled
        // While loading, a titled loader shows until the picture settles. After that, buffering
        // shows only a small spinner. Both are hidden behind an error or up next.
        if (errorMessage == null && !upNextVisible && (opening && !pictureSettled || active.buffering)) {
            if (!pictureSettled) {
                Column(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(horizontal = 48.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(48.dp), strokeWidth = 4.dp)
                    Spacer(Modifier.height(16.dp))
                    Text(
                        request.items[index].title,
                        color = Color.White,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        "Loading\u2026",
                        modifier = Modifier.padding(top = 4.dp),
                        color = Color(0xFFC7CCD4),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            } else {
                CircularProgressIndicator(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(32.dp),
                    strokeWidth = 3.dp,
                )
            }
        }
        // Touch devices get a button in place of the long-press and Menu keys.
        if (isMobile && !trackPickerVisible && !upNextVisible) {
            TvOutlinedButton(
                { trackPickerVisible = true },
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(16.dp),
            ) {
                Text("Picture & tracks")
            }
        }
        // The OSD is drawn only on non-mobile devices.
        if (osdVisible && !isMobile) {
            Column(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(32.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xCC101318))
                    .padding(horizontal = 16.dp, vertical = 10.dp)
                    .width(420.dp),
            ) {
                Text(
                    request.items[index].title + if (engines.active.kind == EngineKind.VLC) "  \u00b7  VLC" else "",
                    color = Color.White,
                    style = MaterialTheme.typography.titleSmall,
                )
                val osdItem = request.items[index]
                // Stream details come from the Emby session only when it belongs to the shown
                // item; otherwise the item's own media info line is used.
                val mediaStreams = embySession
                    ?.takeIf { it.itemId.isNotEmpty() && it.itemId == osdItem.embyItemId }
                    ?.mediaStreams
                val mediaLine = remember(mediaStreams, osdItem) {
                    mediaStreams?.takeIf { it.isNotEmpty() }
                        ?.let { mediaInfoLine(MediaInfo.fromEmby(it)) }
                        ?: osdItem.mediaInfo
                }
                mediaLine?.let {
                    Text(
                        it,
                        color = Color(0xFFC7CCD4),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Text(
                    buildString {
                        if (osdPaused) append("Paused \u00b7 ")
                        append(formatMs(osdPositionMs))
                        if (osdDurationMs > 0L) {
                            append(" / ")
                            append(formatMs(osdDurationMs))
                        }
                    },
                    color = Color(0xFFC7CCD4),
                    style = MaterialTheme.typography.bodySmall,
                )
                if (osdDurationMs > 0L) {
                    Box(
                        Modifier
                            .padding(top = 8.dp)
                            .fillMaxWidth()
                            .height(6.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .background(Color(0x66FFFFFF)),
                    ) {
                        // The filled share is position over duration, clamped to 0..1. For
                        // example, 1_800_000 of 3_600_000 ms fills half the bar.
                        Box(
                            Modifier
                                .fillMaxWidth((osdPositionMs.toFloat() / osdDurationMs).coerceIn(0f, 1f))
                                .fillMaxHeight()
                                .background(MaterialTheme.colorScheme.primary),
                        )
                    }
                }
                Text(
                    "Hold OK / \u2630 for picture & tracks",
                    modifier = Modifier.padding(top = 8.dp),
                    color = Color(0xFF8B93A1),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        val next = index + 1
        // The panel needs a next item even while up next is set.
        if (upNextVisible && next < request.items.size) {
            Column(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(32.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xCC101318))
                    .padding(horizontal = 20.dp, vertical = 14.dp)
                    .width(360.dp),
            ) {
                Text("Up next", color = Color(0xFFC7CCD4), style = MaterialTheme.typography.labelMedium)
                Text(
                    request.items[next].title,
                    color = Color.White,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    if (isMobile) {
                        "Starting in ${upNextSeconds}s"
                    } else {
                        "Starting in ${upNextSeconds}s  \u00b7  OK to play now  \u00b7  Back to cancel"
                    },
                    color = Color(0xFFC7CCD4),
                    style = MaterialTheme.typography.bodySmall,
                )
                if (isMobile) {
                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Play now on touch moves straight to the next item, just as OK does.
                        TvButton({
                            upNextVisible = false
                            index = next
                        }) {
                            Text("Play now")
                        }
                        TvOutlinedButton({ upNextVisible = false }) {
                            Text("Cancel")
                        }
                    }
                }
            }
        }
        // The error panel shows the message and a retry hint, which defaults to pressing OK.
        errorMessage?.let { message ->
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xCC101318))
                    .padding(16.dp),
            ) {
                Text(
                    "Playback failed",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(message, color = Color(0xFFC7CCD4), style = MaterialTheme.typography.bodySmall)
                Text(
                    errorHint ?: "Press OK to retry",
                    modifier = Modifier.padding(top = 6.dp),
                    color = Color(0xFF9AA3AE),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        val vmMessage = vodVm?.message
        val loadingSubtitle = subtitleLoading
        // Notices, view-model messages and subtitle progress share one panel, which is hidden
        // while an error is shown.
        if ((noticeText != null || vmMessage != null || loadingSubtitle != null) && errorMessage == null) {
            Column(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 32.dp, bottom = 150.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xCC101318))
                    .padding(horizontal = 16.dp, vertical = 10.dp)
                    .width(420.dp),
            ) {
                noticeText?.let {
                    Text(it, color = Color.White, style = MaterialTheme.typography.bodyMedium)
                }
                vmMessage?.let {
                    Text(it, color = Color.White, style = MaterialTheme.typography.bodyMedium)
                }
                loadingSubtitle?.let {
                    Text(
                        "Loading subtitles: ${it.label}. The server can take a few minutes the first time.",
                        color = Color.White,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
        if (trackPickerVisible) {
            // Track lists are rebuilt when the picker opens and after each track change.
            val audioOptions = remember(trackPickerVisible, tracksNonce) { engines.active.audioTrackOptions() }
            val subtitleOptions = remember(trackPickerVisible, tracksNonce) { engines.active.subtitleTrackOptions() }
            // The engine options are a snapshot taken as the picker opens.
            val playerOptions = remember(trackPickerVisible) { engineOptions }
            val pictureOptions = listOf(
                TrackOption(
                    "Use default (${pictureSettings.defaultMode.label})",
                    pictureOverride == null,
                ) { pictureOverride = null },
            ) + PictureMode.entries.map { mode ->
                TrackOption(mode.label, pictureOverride == mode) { pictureOverride = mode }
            }
            val sections = listOf("Picture size" to pictureOptions) +
                if (playerOptions.isNotEmpty()) listOf("Player" to playerOptions) else emptyList()
            // Lists embedded Emby subtitles not yet attached to this item, marking the one being
            // downloaded.
            val embeddedOptions = EmbeddedSubtitles.pending(embySession, attachedEmbedded, index).map { subtitle ->
                val label = if (subtitleLoading?.index == subtitle.index) {
                    "${subtitle.label} \u00b7 loading\u2026"
                } else {
                    "${subtitle.label} \u00b7 Emby"
                }
                TrackOption(label, false) {
                    // A new pick cancels the previous download. The job runs in the composition
                    // scope, so it ends if the screen leaves.
                    subtitleJob?.cancel()
                    subtitleLoading = subtitle
                    val itemIndex = currentIndex.value
                    val session = embySession
                    subtitleJob = coroutineScope.launch {
                        val itemId = request.items[itemIndex].embyItemId
                        val file = if (session != null && itemId != null) {
                            outcomeOf { loadEmbeddedSubtitle(graph, itemId, session, subtitle) }.getOrNull()
                        } else {
                            null
                        }
                        subtitleLoading = null
                        subtitleJob = null
                        if (file == null) {
                            noticeText = "Couldn't load subtitles"
                            return@launch
                        }
                        // The result is dropped if the screen stopped, the item changed, the
                        // session ended, an error is shown, or the current token was never loaded.
                        if (!lifecycleStarted || index != itemIndex || sessionFinalized || errorMessage != null) {
                            return@launch
                        }
                        if (loadedToken != playToken) return@launch
                        // Reloads the same token with the subtitle as a pending pick, keeping the
                        // position, the pause state and the open Emby session.
                        pendingSubtitle = EmbeddedSubtitles.Pick(
                            itemIndex,
                            EmbeddedSubtitles.sidecarId(subtitle.index),
                            !engines.active.playWhenReady,
                        )
                        appliedSubtitle = itemIndex to EmbeddedSubtitles.sidecarId(subtitle.index)
                        captureForReload(itemIndex)
                        keepSessionOnReload = embySession != null && !sessionFinalized
                        reloadTick++
                    }
                }
            }
            val subtitleRows = EmbeddedSubtitles.pickerRows(
                subtitleOptions,
                embeddedOptions,
                subtitleLoading != null,
            ) { cancelSubtitleFetch() }
            // Closing the picker gives focus back to the player box so keys reach it again.
            TrackPickerOverlay(audioOptions, subtitleRows, sections) {
                trackPickerVisible = false
                focusRequester.requestFocus()
            }
        }
    }
    // Gives the player box focus on first composition so remote keys reach it.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }
}
