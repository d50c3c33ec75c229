package com.solrivia.app.playback.engine

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import android.view.View
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.solrivia.app.data.diag.DiagLog
import com.solrivia.app.playback.CaptionPolicy
import com.solrivia.app.playback.CaptionTrack
import com.solrivia.app.playback.PictureMode
import com.solrivia.app.playback.TrackOption
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.interfaces.IMedia
import org.videolan.libvlc.util.VLCVideoLayout

/**
 * Video engine built directly on libVLC. It plays live streams, and VOD when
 * the profile does not treat the end of the stream as a failure.
 *
 *  - every libVLC callback passes [gate] before anything else sees it.
 *  - [session] decides the playback outcome from that event stream; this
 *    engine carries out the actions it returns (watchdogs, reports).
 *
 * Threading: all native calls run on one dedicated executor thread; their
 * results come back to the main scope and are checked against the current
 * load there.
 */
class VlcEngine(
    private val libVlc: LibVLC,
    private val callbacks: LiveEngineCallbacks,
    private val profile: VlcProfile = VlcProfile.LIVE,
    private val network: () -> String = { "" },
    /** Caption fonts to wait for before the first picture. Null when there is nothing to wait for. */
    private val fonts: VlcFonts? = null,
) : VodPlayerEngine {

    override val kind = EngineKind.VLC
    private val isVod = !profile.endIsFailure

    private val player = MediaPlayer(libVlc)
    // A single thread keeps native calls in submission order.
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "vlc-engine") }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** Validates every callback before it reaches the session. */
    private val gate = VlcEventGate()
    private val session = VlcSession(profile)
    private val bounceGuard = VodBackwardSeekGuard()
    private var attached = false
    private var hostLayout: VLCVideoLayout? = null

    // Playback state read from the main thread and checked on the executor thread.
    @Volatile
    private var running = false

    /** Set once [release] has run; nothing may reach libVLC afterwards. */
    @Volatile
    private var released = false

    // Bumped by every load, refusal and stop on the main thread. Executor blocks and main-scope
    // continuations compare a captured copy, so work from a superseded load is dropped.
    @Volatile
    private var loadId = 0

    private var playing = false

    /** Length of the current stream, 0 while unknown. */
    private var lengthMs = 0L

    /** Set once [lengthMs] has been probed for the current load: probe once per load, not per Ready. */
    private var lengthProbed = false

    override val durationMs: Long
        get() = lengthMs

    override val isPlaying: Boolean
        get() = playing

    // ── Visible position (VodPlayerEngine contract) ─────────────────────

    /**
     * The position the overlay reads: the last confirmed tick while a seek
     * that timed out is still pending, otherwise the current position.
     */
    override val positionMs: Long
        get() = if (isVod && seekPending && seekTimedOut && confirmedTickSeen) confirmedTimeMs else timeMs

    // Always false for live. For VOD it stays false while a backward seek has not landed.
    override val positionConfirmed: Boolean
        get() = isVod && timeConfirmed && !bounceGuard.awaitingBackwardLanding

    /** Selected sidecar subtitle, added as a slave once playback starts. */
    private var slaveToSelect: String? = null
    private val healthInterval = HealthInterval()
    private var confirmedTickSeen = false

    /** Target of the pending seek, 0 when none is pending. */
    private var seekTarget = 0L

    /** [confirmedTimeMs] at seek start, used to tell a landing from the pre-seek position. */
    private var confirmedAtSeekStart = 0L

    /** A seek was issued and its landing has not been confirmed yet. */
    private var seekPending = false

    /** The seek backstop fired with [seekPending] still standing. */
    private var seekTimedOut = false

    /** [timeMs] comes from a time tick rather than a pending seek. */
    private var timeConfirmed = false
    // The position shown to callers; during a seek it holds the target.
    private var timeMs = 0L
    // The last time tick, tracked only for VOD.
    private var confirmedTimeMs = 0L

    // ── The reported state machine (VodPlayerEngine contract) ────────────
    override var mediaState: MediaState = MediaState.IDLE
        private set

    override var playWhenReady: Boolean = false
        private set

    // ── Buffering, VOD-only (VodPlayerEngine contract) ──────────────────

    /** VOD only: libVLC reports buffering below 100%. Reset by every load. */
    override var buffering by mutableStateOf(false)
        private set

    /** Set once a picture was shown, or an audio-only stream settled. Reset by every load. */
    override var pictureSettled by mutableStateOf(false)
        private set

    /** Start of the audio-only span during a font wait, 0 when none. */
    private var audioOnlySinceMs = 0L
    private var fontsLoading = false

    /** The font wait of this load was dropped because only audio played; video may bring it back. */
    private var fontGraceDroppedForAudio = false

    private var audioOptions: List<TrackOption> = emptyList()

    private var subtitleOptions: List<TrackOption> = emptyList()

    private var captionList: List<CaptionTrack> = emptyList()

    /** Live-only: playback started at least once for the current load. */
    private var livePlayed = false
    private var viewerPaused = false
    private val healthTicker = LiveHealthTicker {
        healthDetails()?.let { LiveStartTrace.mark("vlc health $it") }
    }

    init {
        player.setEventListener { onEvent(it) }
    }

    private var bufferingAtMs = 0L
    private var healthReadBytes = 0
    private var healthLostPictures = 0
    private var healthTimeMs = 0L
    private var healthBaseline = false

    // ── Surface ──────────────────────────────────────────────────────────

    override fun createVideoView(ctx: Context): View =
        VLCVideoLayout(ctx).apply { keepScreenOn = true }

    /** Binds the player to a [VLCVideoLayout]; any other view is ignored. */
    override fun attachVideo(v: View) {
        if (released) return
        val layout = v as? VLCVideoLayout ?: return
        // Re-attaching the same layout is a no-op, while a different layout replaces the previous
        // binding.
        if (hostLayout === layout && attached) return
        if (attached) player.detachViews()
        player.attachViews(layout, null, /* enableSubtitles */ true, false)
        // The picture mode set while detached is applied here.
        player.videoScale = vlcScaleType(pictureMode)
        hostLayout = layout
        attached = true
    }

    override fun detachVideo(v: View) {
        // Only the layout currently bound can detach it.
        if (released || hostLayout !== v) return
        if (attached) player.detachViews()
        hostLayout = null
        attached = false
    }

    // ── Picture mode ─────────────────────────────────────────────────────

    /** Applied to the player now when attached, otherwise on the next attach. */
    private var pictureMode: PictureMode = PictureMode.FIT

    override fun setPictureMode(mode: PictureMode) {
        if (released || pictureMode == mode) return
        pictureMode = mode
        if (attached) player.videoScale = vlcScaleType(mode)
    }

    // ── Transport ────────────────────────────────────────────────────────

    override fun load(load: VodLoad) {
        if (released) return
        if (!VodEngineKeys.sourceAllowsVlc(load.url)) {
            // Stop everything left from the previous load before the refusal
            // is reported.
            fontsLoadEnded()
            // Bumping the id makes every queued native block and pending continuation of the
            // previous load stale.
            loadId++
            val token = loadId
            running = false
            playing = false
            playWhenReady = false
            seekPending = false
            timeMs = 0L
            confirmedTimeMs = 0L
            confirmedTickSeen = false
            timeConfirmed = false
            bounceGuard.reset()
            seekTimedOut = false
            lengthMs = 0L
            mediaState = MediaState.IDLE
            buffering = false
            gate.stopIssued()
            cancelJobs()
            executor.execute { if (!released) player.stop() }
            Log.w(TAG, "refused scheme ${load.url.substringBefore(':', "?")}")
            // With Dispatchers.Main.immediate this runs in place when called on the main thread.
            // The token check drops the report if another load has already started.
            scope.launch {
                if (!released && token == loadId) {
                    callbacks.onVlcFailure(VlcFailure(VlcFailureKind.OPEN, MSG_SOURCE))
                }
            }
            return
        }
        startLoad(load.url, load.userAgent, load.startMs, load.subtitles, load.embyHlsAccess, load.selectSubtitleId)
    }

    override fun load(load: LiveLoad) {
        startLoad(load.url, load.userAgent, 0L, emptyList(), embyHlsAccess = false, selectSubtitleId = null)
    }

    private fun startLoad(
        url: String,
        userAgent: String,
        startMs: Long,
        subtitles: List<SidecarSubtitle>,
        embyHlsAccess: Boolean,
        selectSubtitleId: String?,
    ) {
        if (released) return
        loadId++
        val token = loadId
        running = true
        cancelJobs()
        // Only the first selected sidecar that libVLC may open is held back. It is left out of the
        // media slaves below and added after the first Playing event.
        val sidecarSlave = if (isVod) {
            subtitles.firstOrNull {
                SidecarSelection.isSelected(it, selectSubtitleId) && VodEngineKeys.sourceAllowsVlc(it.url)
            }
        } else {
            null
        }
        slaveToSelect = sidecarSlave?.url
        val gateGen = gate.loadIssued()
        session.reset()
        fontsLoadEnded()
        fontGraceDroppedForAudio = false
        audioOnlySinceMs = 0L
        // A font wait is only started when fonts are given and not ready yet.
        val fontGrace = fonts?.let { !it.ready } ?: false
        if (fontGrace) {
            fonts?.loadStarting()
            fontsLoading = true
            callbacks.onFontWait(true)
        }
        // While fonts load, the session uses the font-grace profile with longer timeouts.
        session.profile = if (fontGrace) profile.withFontGrace() else profile
        if (fontGrace && profile == VlcProfile.LIVE) {
            LiveStartTrace.mark("vlc fonts not loaded yet: allowing 120s for the first picture")
        }

        // The visible position shows the requested start before any tick arrives. The confirmed
        // time starts from 0.
        timeMs = if (isVod) startMs else 0L
        confirmedTimeMs = 0L
        confirmedTickSeen = false
        timeConfirmed = false
        bounceGuard.reset()
        seekTimedOut = false
        lengthMs = 0L
        playing = false
        playWhenReady = true
        pictureSeen = false
        lengthProbed = false
        // VOD starts out BUFFERING, and live starts out IDLE.
        mediaState = if (isVod) MediaState.BUFFERING else MediaState.IDLE
        buffering = isVod
        pictureSettled = false
        if (isVod && startMs > 0L) {
            seekPending = true
            seekTarget = startMs
            // The confirmed time was just reset to 0, so a start position is measured against
            // position 0.
            confirmedAtSeekStart = confirmedTimeMs
            logVodSeek("start_time", "armed")
        } else {
            seekPending = false
            seekTarget = 0L
        }
        audioOptions = emptyList()
        subtitleOptions = emptyList()
        captionList = emptyList()
        if (profile == VlcProfile.LIVE) {
            livePlayed = false
            bufferingAtMs = 0L
            viewerPaused = false
            healthInterval.start(SystemClock.elapsedRealtime())
            healthTimeMs = 0L
            healthReadBytes = 0
            healthLostPictures = 0
            healthBaseline = false
            healthTicker.start()
        }

        // The session hears about the load before the native thread opens the URL.
        act(session.on(VlcEvent.Load))
        // Re-binds a surface kept from before stop(releaseSurface = true) detached it.
        if (!attached) hostLayout?.let { attachVideo(it) }
        executor.execute {
            if (released) return@execute
            var posted = false
            try {
                // The previous media is stopped before the new one is set.
                player.stop()
                val media = Media(libVlc, Uri.parse(url))
                try {
                    // Local files get a shorter file cache; every other scheme gets the network
                    // cache and user agent.
                    if (url.substringBefore(':', "").lowercase() == "file") {
                        media.addOption(":file-caching=1000")
                    } else {
                        media.addOption(":network-caching=1500")
                        media.addOption(":http-user-agent=$userAgent")
                        if (embyHlsAccess) {
                            media.addOption(":adaptive-use-access=true")
                        }
                    }
                    if (isVod) {
                        if (startMs > 0L) {
                            // Seconds with three decimals, using Locale.US so the separator is a
                            // dot. For example, 90500 ms becomes ":start-time=90.500".
                            media.addOption(String.format(Locale.US, ":start-time=%.3f", startMs / 1000.0))
                        }
                        // No embedded subtitle track is selected on its own.
                        media.addOption(":sub-language=none")
                        // No subtitle files are picked up by name next to the media.
                        media.addOption(":no-sub-autodetect-file")
                        // The selected sidecar is added once playback starts.
                        subtitles.filter {
                            // Identity comparison, so only that exact held-back entry is skipped.
                            VodEngineKeys.sourceAllowsVlc(it.url) && it !== sidecarSlave
                        }.forEach {
                            media.addSlave(IMedia.Slave(IMedia.Slave.Type.Subtitle, 0, it.url))
                        }
                    }
                    media.setHWDecoderEnabled(true, false)
                    player.setMedia(media)
                    // Set only after the player holds the media. The failure path below uses it to
                    // decide whether the gate is owed an aborted load.
                    posted = true
                } finally {
                    // The engine's own reference to the media is released whether or not setMedia
                    // succeeded.
                    media.release()
                }
                // A stop or a superseding load can land in the window between
                // deciding to start and actually starting. Playing anyway would
                // bring back a session that was already torn down.
                if (!released && running && token == loadId) player.play()
            } catch (error: Throwable) {
                Log.w(TAG, "load failed on the vlc-engine thread: ${error.javaClass.simpleName}")
                // Report on the main scope. The gate is owed the aborted load
                // only when the media never reached the player.
                scope.launch {
                    if (released) return@launch
                    // Only a media that never reached the player is owed to the gate as aborted.
                    if (!posted) gate.loadAborted(gateGen)
                    if (running && token == loadId) {
                        act(session.on(VlcEvent.EncounteredError))
                    }
                }
            }
        }
    }

    override fun stop(releaseSurface: Boolean) {
        if (released) return
        slaveToSelect = null
        fontsLoadEnded()
        running = false
        // Invalidates every queued block and delayed continuation of the current load.
        loadId++
        playing = false
        playWhenReady = false
        seekPending = false
        seekTimedOut = false
        mediaState = MediaState.IDLE
        buffering = false
        pictureSettled = false
        gate.stopIssued()
        cancelJobs()
        healthTicker.stop()
        if (captionList.isNotEmpty()) {
            captionList = emptyList()
            callbacks.onTracksChanged()
        }
        if (releaseSurface && attached) {
            player.detachViews()
            attached = false
        }
        executor.execute { if (!released) player.stop() }
    }

    override fun play() {
        playWhenReady = true
        // Ignored while not running, for example after a Stopped event.
        nativeForLoad { player.play() }
        if (profile == VlcProfile.LIVE && !released && viewerPaused) {
            viewerPaused = false
            LiveStartTrace.mark("vlc resumed")
            // Only after playback has started once; before that, the first Playing event restarts
            // health.
            if (livePlayed) runCatching { restartHealth() }
            healthTicker.start()
        }
    }

    override fun pause() {
        playWhenReady = false
        nativeForLoad { player.pause() }
        // A viewer pause is not a stall: forget any buffering start and stop
        // the health trace until playback resumes.
        if (profile == VlcProfile.LIVE && !released) {
            // A viewer pause clears the buffering start, so the pause is not traced as a stall.
            viewerPaused = true
            bufferingAtMs = 0L
            healthTicker.stop()
            LiveStartTrace.mark("vlc paused")
        }
    }

    /**
     * Live: the time is set directly on the native thread.
     * VOD: the seek stays pending until a time tick confirms the landing or
     * the backstop settles it.
     */
    override fun seekTo(ms: Long) {
        if (released) return
        if (!isVod) {
            nativeForLoad { player.setTime(ms) }
            return
        }
        val token = loadId
        // Identifies this seek, so a stale backstop cannot settle a newer one.
        val seekId = ++seekCounter
        bounceGuard.arm(confirmedTimeMs, ms, confirmedTickSeen)
        timeMs = ms
        timeConfirmed = false
        seekPending = true
        seekTimedOut = false
        seekTarget = ms
        confirmedAtSeekStart = confirmedTimeMs
        logVodSeek("seek_to", "armed")
        act(session.on(VlcEvent.Seek))
        executor.execute {
            // Dropped if the load changed or stopped before the executor ran it.
            if (!released && token == loadId && running) player.setTime(ms)
        }
        scope.launch {
            delay(SEEK_TIMEOUT_MS)
            // Backstop B: confirm an off-target landing, otherwise mark the
            // seek as timed out so later ticks may settle it.
            if (!released && running && token == loadId && seekId == seekCounter && seekPending) {
                if (offTargetLanding(confirmedTimeMs)) {
                    seekPending = false
                    seekTimedOut = false
                    timeMs = confirmedTimeMs
                    timeConfirmed = true
                    bounceGuard.observeConfirmedPosition(confirmedTimeMs)
                    logVodSeek("backstop_b", "off_target_confirm")
                } else {
                    seekTimedOut = true
                    logVodSeek("backstop_b", "timeout_pending")
                }
            }
        }
    }

    override fun release() {
        if (released) return
        // Set first, so every guarded path below and on the executor stops touching the player.
        released = true
        fontsLoadEnded()
        healthTicker.stop()
        running = false
        playing = false
        playWhenReady = false
        seekPending = false
        mediaState = MediaState.IDLE
        gate.reset()
        // Cancels all watchdogs, backstops and pending publishes at once.
        scope.cancel()
        // No further libVLC events reach onEvent after this.
        player.setEventListener(null)
        if (attached) player.detachViews()
        attached = false
        hostLayout = null
        // Queued behind any pending native work. Guarded blocks already skip because released is
        // set, and this one still stops and releases the player.
        executor.execute {
            try {
                player.stop()
            } finally {
                player.release()
            }
        }
        // Tasks already queued, including the final release, still run. Every other submit path
        // checks released first.
        executor.shutdown()
    }

    // ── libVLC events ────────────────────────────────────────────────────

    private fun onEvent(event: MediaPlayer.Event) {
        if (released) return
        // The gate sees every event, even one dropped here because the engine is no longer
        // running.
        if (!gate.accept(event.type) || !running) return
        val vlcEvent: VlcEvent? = when (event.type) {
            MediaPlayer.Event.Opening -> VlcEvent.Opening
            MediaPlayer.Event.Buffering -> {
                traceBuffering(event.buffering)
                // Buffering is true below 100% and false at 100%.
                if (isVod) buffering = event.buffering < 100f
                VlcEvent.Buffering(event.buffering)
            }
            MediaPlayer.Event.Playing -> {
                playing = true
                if (isVod) buffering = false
                // The held-back sidecar is added once per load, on the first Playing.
                slaveToSelect?.let { slave ->
                    slaveToSelect = null
                    nativeForLoad { player.addSlave(IMedia.Slave.Type.Subtitle, Uri.parse(slave), true) }
                }
                // The health baseline is taken at the first play of a live load.
                if (!livePlayed && profile == VlcProfile.LIVE) restartHealth()
                livePlayed = true
                VlcEvent.Playing
            }
            MediaPlayer.Event.Paused -> {
                playing = false
                VlcEvent.Paused
            }
            MediaPlayer.Event.Stopped -> {
                playing = false
                // With running false, later events and queued native blocks are ignored until the
                // next load.
                running = false
                VlcEvent.Stopped
            }
            MediaPlayer.Event.EndReached -> if (!isVod) {
                VlcEvent.EndReached
            } else {
                val blocked = bounceGuard.awaitingBackwardLanding ||
                    seekBlocksCleanEnd(seekPending, seekTimedOut, confirmedTickSeen, confirmedTimeMs, confirmedAtSeekStart)
                // Only a clean end is reported as EndReached. An end that is blocked by a pending
                // seek, or falls short of the length, is reported as EndReachedEarly.
                if (classifyVodEndClean(lengthMs, confirmedTimeMs, confirmedTickSeen, blocked, END_TOLERANCE_MS)) {
                    VlcEvent.EndReached
                } else {
                    VlcEvent.EndReachedEarly
                }
            }
            MediaPlayer.Event.EncounteredError -> VlcEvent.EncounteredError
            MediaPlayer.Event.TimeChanged -> {
                // A font wait that only ever sees audio is dropped after AUDIO_ONLY_MS.
                if (fontsLoading && !session.hasVideoEs) {
                    val now = SystemClock.elapsedRealtime()
                    val since = audioOnlySinceMs
                    // The first audio-only tick only starts the clock. The font wait is dropped
                    // once ticks keep coming for AUDIO_ONLY_MS (10000ms) without a video stream.
                    if (since == 0L) {
                        audioOnlySinceMs = now
                    } else if (now - since >= AUDIO_ONLY_MS) {
                        endFontGrace(fontsLoaded = false)
                    }
                }
                val time = event.timeChanged
                // A rejected tick returns early: it does not move the confirmed time and is not
                // passed to the session. The audio-only timing above has already counted it.
                if (isVod && bounceGuard.rejectsOriginFlash(time)) return
                if (isVod) {
                    confirmedTimeMs = time
                    confirmedTickSeen = true
                }
                if (seekPending) {
                    // A pending seek is confirmed only once the player is ready and the tick lands
                    // within 2000ms of the target. A zero tick never confirms a positive target.
                    // Either the target is itself within 2000ms of the pre-seek position, or the
                    // tick has moved more than 2000ms away from it. Example: from 60000 to 120000,
                    // a tick at 119500 confirms, but a tick at 61000 does not.
                    if (mediaState == MediaState.READY &&
                        (seekTarget == 0L || time > 0L) &&
                        abs(time - seekTarget) <= 2_000L &&
                        (abs(seekTarget - confirmedAtSeekStart) <= 2_000L || abs(time - confirmedAtSeekStart) > 2_000L)
                    ) {
                        seekPending = false
                        seekTimedOut = false
                        timeMs = time
                        timeConfirmed = true
                        logVodSeek("time_changed", "near_target", time)
                    } else if (seekTimedOut && offTargetLanding(time)) {
                        seekPending = false
                        seekTimedOut = false
                        timeMs = time
                        timeConfirmed = true
                        logVodSeek("time_changed", "off_target_after_timeout", time)
                    }
                } else {
                    timeMs = time
                    timeConfirmed = true
                }
                if (isVod && timeConfirmed) bounceGuard.observeConfirmedPosition(time)
                VlcEvent.TimeChanged
            }
            MediaPlayer.Event.LengthChanged -> {
                lengthMs = event.lengthChanged
                null
            }
            MediaPlayer.Event.Vout -> {
                // Polling starts only when at least one video output exists.
                if (event.voutCount > 0) checkPictures()
                null
            }
            MediaPlayer.Event.ESAdded -> {
                // A video stream brings back a font wait that was dropped for audio only.
                if (event.esChangedType == IMedia.Track.Type.Video) resumeFontGrace()
                // A video stream that arrives before any picture undoes an audio-only settle.
                if (isVod && event.esChangedType == IMedia.Track.Type.Video && !pictureSeen) pictureSettled = false
                VlcEvent.EsAdded(event.esChangedType)
            }
            MediaPlayer.Event.ESDeleted -> VlcEvent.EsDeleted(event.esChangedType)
            MediaPlayer.Event.ESSelected -> VlcEvent.EsSelected
            else -> null
        }
        vlcEvent?.let { act(session.on(it)) }
    }

    /** Live-only trace of buffering spans after playback started. */
    private fun traceBuffering(percent: Float) {
        // Non-finite percentages are ignored, and nothing is traced before the first play or while
        // paused.
        if (profile != VlcProfile.LIVE || !livePlayed || viewerPaused || percent.isInfinite() || percent.isNaN()) return
        val now = SystemClock.elapsedRealtime()
        if (percent < 100f && bufferingAtMs == 0L) {
            bufferingAtMs = now
            val detail = if (DiagLog.verbose) {
                runCatching { healthDetails() }.getOrNull()?.let { " ($it)" } ?: ""
            } else {
                ""
            }
            if (DiagLog.verbose) healthTicker.start()
            LiveStartTrace.mark("vlc buffering$detail")
        } else if (percent >= 100f && bufferingAtMs != 0L) {
            LiveStartTrace.mark("vlc buffering ended after ${now - bufferingAtMs}ms")
            bufferingAtMs = 0L
        }
    }

    // ── Audio and subtitles ──────────────────────────────────────────────

    override fun selectCaption(key: String?) {
        // A null key disables subtitles with id -1, and a non-numeric key is ignored. A numeric
        // key not in the list still reaches the player but leaves the list unchanged.
        val id = key?.toIntOrNull() ?: if (key == null) -1 /* SPU_DISABLE */ else return
        if (released || !running) return
        // The caption list only changes for keys it knows.
        if (key == null || captionList.any { it.key == key }) {
            captionList = captionList.map { it.copy(selected = it.key == key) }
            callbacks.onTracksChanged()
        }
        nativeForLoad { player.setSpuTrack(id) }
    }

    override fun audioTrackOptions(): List<TrackOption> = audioOptions

    override fun subtitleTrackOptions(): List<TrackOption> = subtitleOptions

    override fun captionTracks(): List<CaptionTrack> = captionList

    override fun resetTrackSelection() {
    }

    override fun setTouchControls(enabled: Boolean) {
    }

    private fun refreshTracks() {
        val token = loadId
        nativeForLoad(token) {
            // libVLC lists a "disable" entry with the id -1.
            val rawAudio = player.audioTracks.orEmpty().filter { it.id != -1 }
            val currentAudio = player.audioTrack
            val rawSubs = player.spuTracks.orEmpty().filter { it.id != -1 }
            val currentSub = player.spuTrack

            // With one audio track or none there is nothing to choose, so no options are offered.
            val audio = if (rawAudio.size <= 1) {
                emptyList()
            } else {
                rawAudio.map { track ->
                    TrackOption(track.name, track.id == currentAudio) {
                        nativeForLoad(token) { player.setAudioTrack(track.id) }
                    }
                }
            }

            // The subtitle row starts with an explicit "Off" entry.
            val subtitles = if (rawSubs.isEmpty()) {
                emptyList()
            } else {
                listOf(TrackOption("Off", currentSub == -1) {
                    nativeForLoad(token) { player.setSpuTrack(-1) }
                }) + rawSubs.map { track ->
                    TrackOption(track.name, track.id == currentSub) {
                        nativeForLoad(token) { player.setSpuTrack(track.id) }
                    }
                }
            }

            val embedded = rawSubs.map { track ->
                CaptionPolicy.fromVlc(track.id, track.name, track.id == currentSub)
            }

            // Read on the executor, published on main only if the same load is still running.
            scope.launch {
                if (released || !running || token != loadId) return@launch
                audioOptions = audio
                subtitleOptions = subtitles
                captionList = embedded
                callbacks.onTracksChanged()
            }
        }
    }

    // ── Health checks ────────────────────────────────────────────────────

    private var pictureSeen = false

    /** Polls the media stats until the first picture was displayed. */
    private fun checkPictures() {
        // Only one poll runs at a time, and none after the first picture of this load.
        if (pictureSeen || pictureJob?.isActive == true) return
        pictureJob = scope.launch {
            while (isActive && running && !released) {
                // Polled every 500ms until a picture is displayed or the engine stops.
                if (stats()?.displayedPictures?.let { it > 0 } == true) {
                    pictureSeen = true
                    act(session.on(VlcEvent.FirstPicture))
                    return@launch
                }
                delay(500)
            }
        }
    }

    // ── The session's outputs ────────────────────────────────────────────

    // Feeds [event] to the session after [delayMs] unless the engine stopped.
    private fun watchdog(delayMs: Long, event: VlcEvent): Job = scope.launch {
        delay(delayMs)
        // This checks only released and running, not the load id. Every load cancels the jobs, and
        // the generation inside the event ties it to its arm.
        if (!released && running) act(session.on(event))
    }

    private fun act(actions: List<Action>) {
        for (action in actions) when (action) {
            is Action.ArmOpening -> {
                val (generation) = action
                openingJob?.cancel()
                openingJob = watchdog(session.profile.openMs, VlcEvent.OpeningExpired(generation))
            }
            is Action.ArmNoVideo -> {
                val (generation, withinMs) = action
                noVideoJob?.cancel()
                noVideoJob = watchdog(withinMs, VlcEvent.NoVideoExpired(generation))
            }
            is Action.ArmStall -> {
                val (generation) = action
                // Kept so a re-arm after a profile change reuses the same generation.
                stallToken = generation
                stallJob?.cancel()
                stallJob = watchdog(session.profile.stallMs, VlcEvent.StallExpired(generation))
            }
            Action.CancelOpening -> { openingJob?.cancel(); openingJob = null }
            Action.CancelNoVideo -> { noVideoJob?.cancel(); noVideoJob = null }
            Action.CancelStall -> { stallJob?.cancel(); stallJob = null }
            Action.CancelAll -> cancelJobs()
            Action.ReportReady -> {
                mediaState = MediaState.READY
                buffering = false
                // For VOD with no video stream, the picture counts as settled VOD_NO_VIDEO_MS
                // after ready, unless video or a picture turns up first.
                if (isVod && !pictureSettled && !session.hasVideoEs) {
                    // No video stream yet: an audio-only stream settles after a short wait.
                    val token = loadId
                    audioOnlyJob?.cancel()
                    audioOnlyJob = scope.launch {
                        delay(VOD_NO_VIDEO_MS)
                        if (!released && running && token == loadId && !pictureSettled && !session.hasVideoEs) {
                            pictureSettled = true
                        }
                    }
                }
                // The length is probed at most once per load, even if ready is reported again.
                if (isVod && lengthMs == 0L && !lengthProbed) {
                    lengthProbed = true
                    val token = loadId
                    nativeForLoad(token) {
                        // Read on the native thread, published on main behind
                        // the same staleness checks as the other per-load work.
                        val length = player.length
                        scope.launch {
                            // A LengthChanged event that arrived meanwhile wins, and a zero or
                            // negative read is ignored.
                            if (!released && running && token == loadId && lengthMs == 0L && length > 0) {
                                lengthMs = length
                            }
                        }
                    }
                }
                if (isVod && seekPending) {
                    // Backstop A: a seek still pending at ready gets settled shortly after.
                    val token = loadId
                    val seekId = seekCounter
                    logVodSeek("ready", "backstop_a_armed")
                    scope.launch {
                        // Backstop A settles or times out a seek still pending 3000ms after ready,
                        // with the same rules as backstop B.
                        delay(3_000L)
                        if (!released && running && token == loadId && seekId == seekCounter && seekPending) {
                            if (offTargetLanding(confirmedTimeMs)) {
                                seekPending = false
                                seekTimedOut = false
                                timeMs = confirmedTimeMs
                                timeConfirmed = true
                                bounceGuard.observeConfirmedPosition(confirmedTimeMs)
                                logVodSeek("backstop_a", "off_target_confirm")
                            } else {
                                seekTimedOut = true
                                logVodSeek("backstop_a", "timeout_pending")
                            }
                        }
                    }
                }
                if (profile == VlcProfile.LIVE) LiveStartTrace.mark("vlc ready")
                callbacks.onReady(kind)
            }
            Action.ReportRendered -> {
                pictureSettled = true
                // A rendered picture ends the font wait.
                endFontGrace(fontsLoaded = true)
                if (profile == VlcProfile.LIVE) LiveStartTrace.mark("vlc first frame")
                callbacks.onRendered()
            }
            Action.ReportTracks -> refreshTracks()
            is Action.ReportFailure -> {
                if (profile == VlcProfile.LIVE) LiveStartTrace.mark("vlc failure ${action.kind}")
                mediaState = MediaState.IDLE
                buffering = false
                // The engine is stopped and IDLE before the failure reaches the host.
                stop()
                callbacks.onVlcFailure(VlcFailure(action.kind, action.message))
            }
            Action.ReportEnded -> {
                playing = false
                playWhenReady = false
                mediaState = MediaState.ENDED
                buffering = false
                // Nothing more will render after the end; drop the font wait.
                fontsLoadEnded()
                callbacks.onEnded()
            }
        }
    }

    /**
     * Whether [pos] is a confirmed landing more than 2000ms away from both the
     * position at seek start and the seek's target. A zero position only
     * counts when the target itself is not positive.
     */
    private fun offTargetLanding(pos: Long): Boolean =
        confirmedTickSeen && abs(pos - confirmedAtSeekStart) > 2_000L &&
            (pos != 0L || seekTarget <= 0L) &&
            abs(pos - seekTarget) > 2_000L

    private fun logVodSeek(event: String, branch: String, t: Long = confirmedTimeMs) {
        if (!isVod) return
        Log.i(
            TAG,
            "vod_seek event=$event branch=$branch loadId=$loadId seekId=$seekCounter t=$t " +
                "seekTarget=$seekTarget confirmedAtSeekStart=$confirmedAtSeekStart " +
                "confirmedTimeMs=$confirmedTimeMs confirmedTickSeen=$confirmedTickSeen " +
                "seekPending=$seekPending seekTimedOut=$seekTimedOut timeConfirmed=$timeConfirmed",
        )
    }

    // Font wait: the session runs with the font-grace profile until a picture
    // shows (fonts ready) or only audio plays for too long (grace dropped,
    // restored if video shows up later).

    private fun endFontGrace(fontsLoaded: Boolean) {
        if (!fontsLoading) return
        session.profile = profile
        // Fonts are marked ready only when a picture rendered. Dropping for audio keeps the wait
        // resumable.
        if (fontsLoaded) fonts?.markReady() else fontGraceDroppedForAudio = true
        fontsLoadEnded()
        // Re-arm a running stall watchdog with the normal profile's timeout.
        if (stallJob?.isActive == true) {
            stallJob?.cancel()
            stallJob = watchdog(profile.stallMs, VlcEvent.StallExpired(stallToken))
        }
    }

    private fun resumeFontGrace() {
        if (!fontGraceDroppedForAudio) return
        val layer = fonts ?: return
        if (layer.ready) return
        fontGraceDroppedForAudio = false
        session.profile = profile.withFontGrace()
        fonts?.loadStarting()
        fontsLoading = true
        if (stallJob?.isActive == true) {
            stallJob?.cancel()
            // Re-armed with the font-grace stall timeout.
            stallJob = watchdog(session.profile.stallMs, VlcEvent.StallExpired(stallToken))
        }
        callbacks.onFontWait(true)
    }

    private fun fontsLoadEnded() {
        // Idempotent: the host hears onFontWait(false) only if a wait was on.
        if (!fontsLoading) return
        fontsLoading = false
        fonts?.loadEnded()
        callbacks.onFontWait(false)
    }

    private fun cancelJobs() {
        openingJob?.cancel(); openingJob = null
        noVideoJob?.cancel(); noVideoJob = null
        audioOnlyJob?.cancel(); audioOnlyJob = null
        stallJob?.cancel(); stallJob = null
        pictureJob?.cancel(); pictureJob = null
    }

    // The id defaults to the load current when this is called. The block is skipped if that load
    // was replaced, stopped or released before the executor reached it.
    private fun nativeForLoad(id: Int = loadId, block: () -> Unit) {
        if (released) return
        executor.execute {
            if (!released && running && id == loadId) block()
        }
    }

    // Stats of the current media, or null when there is none.
    private fun stats(): IMedia.Stats? {
        // The reference from player.media is released after reading.
        val media = player.media ?: return null
        try {
            return media.stats
        } finally {
            media.release()
        }
    }

    // Live health line: bytes read, time played and pictures lost since the
    // previous sample.
    private fun healthDetails(): String? {
        if (!livePlayed) return null
        val live = stats() ?: return null
        // The first sample only records counters; the figures start from the next one.
        if (!healthBaseline) {
            // The first poll after play/resume only captures the current counters.
            healthInterval.start(SystemClock.elapsedRealtime())
            healthTimeMs = timeMs
            healthReadBytes = live.readBytes
            healthLostPictures = live.lostPictures
            healthBaseline = true
            return null
        }
        val bytes = (live.readBytes - healthReadBytes).toLong()
        val advanced = timeMs - healthTimeMs
        val lost = live.lostPictures - healthLostPictures
        healthReadBytes = live.readBytes
        healthLostPictures = live.lostPictures
        healthTimeMs = timeMs
        val seconds = healthInterval.next(SystemClock.elapsedRealtime()) ?: return null

        return "${LiveHealth.rate(bytes, seconds)} in, played ${LiveHealth.seconds(advanced)} " +
            "of ${LiveHealth.seconds(seconds)}, $lost pictures lost, ${network()}"
    }

    private fun restartHealth() {
        val live = stats()
        if (live != null) {
            healthInterval.start(SystemClock.elapsedRealtime())
            healthTimeMs = timeMs
            healthReadBytes = live.readBytes
            healthLostPictures = live.lostPictures
            healthBaseline = true
        } else {
            // Without stats, the next health sample captures the baseline instead.
            healthBaseline = false
            healthInterval.start(SystemClock.elapsedRealtime())
        }
        healthTicker.start()
    }

    private companion object {
        const val TAG = "VlcEngine"
        const val VOD_NO_VIDEO_MS = 3_000L
        /**
         * 10 seconds of audio-only ticks before a font wait is dropped.
         */
        const val AUDIO_ONLY_MS = 10_000L
        /**
         * Allowed gap between the last tick and the length for a clean end.
         */
        const val END_TOLERANCE_MS = 5_000L
        /**
         * Time before backstop B checks a pending seek.
         */
        const val SEEK_TIMEOUT_MS = 5_000L
        const val MSG_SOURCE = "VLC can't play this source"
    }

    /** Seeks issued so far; a backstop only settles the seek it was armed for. */
    private var seekCounter = 0

    private var openingJob: Job? = null
    private var noVideoJob: Job? = null
    private var audioOnlyJob: Job? = null
    private var stallJob: Job? = null

    /** Generation of the last armed stall watchdog, reused when it is re-armed. */
    private var stallToken = 0
    private var pictureJob: Job? = null
}
