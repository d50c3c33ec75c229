/*
 * Wraps ExoPlayer as a PlayerEngine for live streams: load() puts a caption-aware OkHttp media
 * source on the player, prepares it, starts playback and restarts a periodic health ticker. An
 * analytics listener writes start-trace marks (first frame, video format, stall start and end,
 * load errors), while a Player.Listener forwards errors, end, readiness, rendering and track
 * changes to the callbacks. Both listeners and the control methods share the mutable fields
 * stallAtMs, viewerPaused, droppedFrames, unplayableReported and released, which load, play, pause
 * and release reset in set ways. The companion classifies player errors by their cause chain and
 * reports which track types cannot be decoded.
 */
package com.solrivia.app.playback.engine

import android.app.Application
import android.content.Context
import android.media.MediaCodec
import android.os.SystemClock
import android.view.View
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.upstream.Loader
import androidx.media3.ui.PlayerView
import com.solrivia.app.AppGraph
import com.solrivia.app.data.diag.DiagLog
import com.solrivia.app.playback.CaptionTrack
import com.solrivia.app.playback.LiveLoadErrorPolicy
import com.solrivia.app.playback.PictureMode
import com.solrivia.app.playback.TrackOption
import com.solrivia.app.playback.audioTrackOptions
import com.solrivia.app.playback.captionTracks
import com.solrivia.app.playback.selectCaption
import com.solrivia.app.playback.subtitleTrackOptions
import com.solrivia.app.playback.withHtmlMediaDetection
import java.io.IOException

/**
 * [PlayerEngine] over androidx.media3 ExoPlayer, with OkHttp data sources, track-playability
 * reporting and (verbose) playback health diagnostics.
 */
class ExoEngine(graph: AppGraph, private val callbacks: LiveEngineCallbacks) : PlayerEngine {

    override val kind: EngineKind = EngineKind.EXO

    /**
     * The load control keeps 50 s as both minimum and maximum buffer, but starts playback after
     * START_BUFFER_MS (500 ms) and resumes after a rebuffer once REBUFFER_MS (5 s) is buffered.
     */
    private val player: ExoPlayer = ExoPlayer.Builder(
        graph.appContext,
        DefaultRenderersFactory(graph.appContext)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON),
    )
        .setLoadControl(
            DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    50_000,
                    50_000,
                    START_BUFFER_MS,
                    REBUFFER_MS,
                ).build(),
        )
        .setMediaSourceFactory(
            DefaultMediaSourceFactory(
                OkHttpDataSource.Factory(graph.liveStreamHttp.withHtmlMediaDetection()),
            ).setLoadErrorHandlingPolicy(LiveLoadErrorPolicy()),
        )
        .build()

    /**
     * The view currently bound to the player, kept so setPictureMode and release can reach it;
     * detachVideo clears it only for the same instance.
     */
    private var attachedView: PlayerView? = null

    // ── playback health diagnostics ──────────────────────
    private val appContext: Application = graph.appContext
    private val healthInterval = HealthInterval()
    /**
     * Each tick calls healthDetails; a null result (no window yet) writes no mark.
     */
    private val health = LiveHealthTicker { healthDetails()?.let { LiveStartTrace.mark("health $it") } }
    /**
     * Summed only in verbose mode, and zeroed by each health line and each health restart, so it
     * counts frames dropped within one window.
     */
    private var droppedFrames = 0
    /**
     * Zero means no stall is open; otherwise it holds the elapsedRealtime at which buffering began
     * after playback had been ready.
     */
    private var stallAtMs = 0L
    private var viewerPaused = false // a viewer pause is not a stall (no spurious after-the-fact "stall ended")
    private var unplayableReported = false // onTracksChanged fires repeatedly; report unplayable tracks once per load
    private var released = false // callbacks may still arrive after release

    init {
        player.addAnalyticsListener(object : AnalyticsListener {
            // Stays false until the first READY, so buffering during startup is not counted as a
            // stall; IDLE sets it back to false.
            private var playedOnce = false

            override fun onRenderedFirstFrame(eventTime: AnalyticsListener.EventTime, output: Any, renderTimeMs: Long) {
                LiveStartTrace.mark("first frame")
            }

            override fun onVideoInputFormatChanged(
                eventTime: AnalyticsListener.EventTime,
                format: Format,
                decoderReuseEvaluation: DecoderReuseEvaluation?,
            ) {
                LiveStartTrace.mark("video format ${format.sampleMimeType} ${format.width}x${format.height}")
            }

            override fun onPlaybackStateChanged(eventTime: AnalyticsListener.EventTime, state: Int) {
                when (state) {
                    // A stall opens only once per episode (stallAtMs still zero), only after
                    // playback has been ready and never while the viewer has paused.
                    Player.STATE_BUFFERING -> if (playedOnce && stallAtMs == 0L && !viewerPaused) {
                        stallAtMs = SystemClock.elapsedRealtime()
                        // The health line is fetched under runCatching so a failure while building
                        // it still lets the stall mark be written, just without detail.
                        val detail = if (DiagLog.verbose) runCatching { healthDetails() }.getOrNull()?.let { " ($it)" } ?: "" else ""
                        // verbose: keep the health ticker running through the stall
                        if (DiagLog.verbose) health.start()
                        LiveStartTrace.mark("stall$detail")
                    }
                    Player.STATE_READY -> when {
                        // A stall opened at elapsedRealtime 10 000 and ending at 12 350 marks
                        // "stall ended after 2350ms" and closes the window.
                        stallAtMs > 0L -> {
                            LiveStartTrace.mark("stall ended after ${SystemClock.elapsedRealtime() - stallAtMs}ms")
                            stallAtMs = 0L
                        }
                        !playedOnce -> LiveStartTrace.mark("ready")
                    }
                    // IDLE (stopped or failed) treats the next READY as a fresh start, with no
                    // open stall.
                    Player.STATE_IDLE -> {
                        playedOnce = false
                        stallAtMs = 0L
                    }
                }
                // Set after the when so the first READY still takes the "ready" branch above.
                if (state == Player.STATE_READY) playedOnce = true
            }

            override fun onDroppedVideoFrames(eventTime: AnalyticsListener.EventTime, droppedFrames: Int, elapsedMs: Long) {
                if (DiagLog.verbose) this@ExoEngine.droppedFrames += droppedFrames
            }

            override fun onLoadError(
                eventTime: AnalyticsListener.EventTime,
                loadEventInfo: LoadEventInfo,
                mediaLoadData: MediaLoadData,
                error: IOException,
                wasCanceled: Boolean,
            ) {
                // Only HTTP status failures carry a code, giving marks such as "load error
                // InvalidResponseCodeException 404"; other IOExceptions show just their class
                // name.
                val http = (error as? HttpDataSource.InvalidResponseCodeException)?.responseCode
                LiveStartTrace.mark("load error ${error.javaClass.simpleName}${http?.let { " $it" } ?: ""}")
            }
        })

        player.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                // Stops the health ticker before handing the error on, so no further health lines
                // are written for a failed playback.
                if (released) return // a stale callback after release; don't poke the wiring
                health.stop()
                callbacks.onExoError(error)
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                if (released) return
                when (playbackState) {
                    Player.STATE_ENDED -> {
                        health.stop()
                        callbacks.onEnded()
                    }
                    Player.STATE_READY -> callbacks.onReady(EngineKind.EXO)
                }
            }

            override fun onRenderedFirstFrame() {
                if (released) return
                callbacks.onRendered()
            }

            override fun onTracksChanged(tracks: Tracks) {
                if (released) return
                callbacks.onTracksChanged()
                // Reported at most once per load; the flag is cleared in load() before the new
                // source is set.
                if (!unplayableReported && (videoUnplayable(tracks) || audioUnplayable(tracks))) {
                    unplayableReported = true
                    callbacks.onExoTracksUnplayable(describe(tracks))
                }
            }
        })
    }

    private var pictureMode: PictureMode = PictureMode.FIT

    /**
     * Order matters: the trace and flags are reset first, then the source is set and prepared, and
     * the health window starts last so it measures only the new item.
     */
    override fun load(load: LiveLoad) {
        if (released) return
        LiveStartTrace.reload()
        viewerPaused = false // fresh media item, fresh stall windows
        val item = MediaItem.Builder()
            .setUri(load.url)
            .apply {
                // Declares the item as HLS so the content type does not rest on the URL alone.
                if (load.hlsHint) setMimeType(MimeTypes.APPLICATION_M3U8)
            }
            .build()
        // Time network traffic for the start trace.
        val exoHttp = load.http.newBuilder()
            .addNetworkInterceptor(LiveStartTrace.networkTimer)
            .build()
        unplayableReported = false
        player.setMediaSource(
            LiveCaptionSources.createMediaSource(
                dataSourceFactory = OkHttpDataSource.Factory(exoHttp.withHtmlMediaDetection()),
                loadErrorPolicy = LiveLoadErrorPolicy(),
                item = item,
            ),
            load.startAtMs ?: C.TIME_UNSET,
        )
        player.prepare()
        player.playWhenReady = true
        restartHealth()
    }

    private fun restartHealth() {
        // Discards bytes counted so far so the first rate covers only the new window.
        LiveStartTrace.takeBytes() // baseline the byte window
        healthInterval.start(SystemClock.elapsedRealtime())
        droppedFrames = 0
        health.start()
    }

    override val positionMs: Long get() = player.currentPosition

    override val durationMs: Long get() = player.duration

    override val isPlaying: Boolean get() = player.isPlaying

    override fun play() {
        // Always forwards to the player; the trace and health bookkeeping below run only when
        // resuming from a viewer pause.
        player.play()
        if (!released && viewerPaused) { // seal the "paused → resumed" window, restart the health clock
            viewerPaused = false
            LiveStartTrace.mark("resumed")
            restartHealth()
        }
    }

    override fun pause() {
        player.pause()
        if (released) return
        viewerPaused = true
        // Closes any open stall window so the next READY does not report a stall that actually
        // spanned the pause.
        stallAtMs = 0L // a pause interrupting a stall must not emit a fake "stall ended"
        health.stop()
        LiveStartTrace.mark("paused")
    }

    override fun seekTo(ms: Long) = player.seekTo(ms)

    override fun setPictureMode(mode: PictureMode) {
        pictureMode = mode
        attachedView?.resizeMode = exoResizeMode(mode)
    }

    override fun audioTrackOptions(): List<TrackOption> = audioTrackOptions(player)

    override fun subtitleTrackOptions(): List<TrackOption> = subtitleTrackOptions(player)

    override fun captionTracks(): List<CaptionTrack> = if (released) emptyList() else captionTracks(player)

    override fun selectCaption(key: String?) = if (released) Unit else selectCaption(player, key)

    override fun resetTrackSelection() {
        if (released) return
        // Drops every manual track override and re-enables the text track type, so selection
        // returns to the player's defaults with captions allowed.
        player.trackSelectionParameters = player.trackSelectionParameters
            .buildUpon()
            .clearOverrides()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
            .build()
    }

    override fun stop(releaseSurface: Boolean) {
        if (released) return
        health.stop()
        // Stopping and clearing the items leaves the player unreleased, so a later load() can
        // reuse it.
        player.stop()
        player.clearMediaItems()
    }

    override fun release() {
        if (released) return
        // Set before the player is released so any listener callback fired during or after release
        // returns early.
        released = true
        health.stop()
        attachedView?.player = null // detach the view before releasing the player
        player.release()
    }

    override fun createVideoView(ctx: Context): View = PlayerView(ctx).apply {
        useController = false
        keepScreenOn = true
        resizeMode = exoResizeMode(pictureMode)
    }

    override fun attachVideo(v: View) {
        (v as? PlayerView)?.run {
            // Applies a picture mode chosen while no view was attached.
            resizeMode = exoResizeMode(pictureMode) // the mode set while detached applies here
            player = this@ExoEngine.player
            attachedView = this
        }
    }

    override fun detachVideo(v: View) {
        (v as? PlayerView)?.run {
            player = null
            // The identity check keeps a newer view's binding when an older view is detached
            // afterwards.
            if (attachedView === this) attachedView = null
        }
    }

    // ── diagnostics ──────────────────────────────────────

    /** The verbose health line, or null when [HealthInterval.next] yields no window. */
    private fun healthDetails(): String? {
        // Bytes and dropped frames are taken and zeroed even when no window is returned, so the
        // next line never counts traffic from before the previous tick.
        val now = SystemClock.elapsedRealtime()
        val bytes = LiveStartTrace.takeBytes()
        val dropped = droppedFrames
        droppedFrames = 0
        val windowMs = healthInterval.next(now) ?: return null
        // Zero means no media data has arrived yet, which the line reports as "no media yet"
        // instead of an elapsed time.
        val lastDataMs = LiveStartTrace.lastDataAtMs
        return "${LiveHealth.rate(bytes, windowMs)} in" +
            ", buffered ${LiveHealth.seconds(player.totalBufferedDuration)}" +
            ", $dropped dropped" +
            ", ${if (lastDataMs == 0L) "no media yet" else "last data ${LiveHealth.seconds(now - lastDataMs)} ago"}" +
            ", ${LiveHealth.network(appContext)}"
    }

    /**
     * Shared thresholds and pure classification helpers that need no engine state, so other code
     * can call them directly.
     */
    companion object {
        private const val CODEC_ERROR_INSUFFICIENT_RESOURCE = 1100
        const val START_BUFFER_MS = 500
        const val REBUFFER_MS = 5_000

        /** Classifies a player error by walking its full cause chain. */
        fun failureOf(error: PlaybackException, httpStatus: Int?): ExoFailure {
            // The chain starts at the error itself and follows cause links until one is null; each
            // check below walks it again from the start.
            val chain = generateSequence<Throwable>(error) { it.cause }
            // the platform could not initialize any decoder for the track
            val decoderPlatformFailure = chain
                .filterIsInstance<MediaCodecRenderer.DecoderInitializationException>()
                .any { it.codecInfo == null && it.cause == null }
            // transient decoder failures or codec resource exhaustion
            val codecResourceExhausted = chain.any { cause ->
                cause is MediaCodec.CodecException && (cause.isTransient || cause.errorCode == CODEC_ERROR_INSUFFICIENT_RESOURCE)
            }
            val loaderUnexpected = chain.any { it is Loader.UnexpectedLoaderException }
            // Format support is read only from renderer errors; any other error type yields null.
            val rendererSupport = (error as? ExoPlaybackException)
                ?.takeIf { it.type == ExoPlaybackException.TYPE_RENDERER }
                ?.rendererFormatSupport
            return ExoFailure(
                error.errorCode,
                httpStatus,
                rendererSupport,
                decoderPlatformFailure,
                codecResourceExhausted,
                loaderUnexpected,
            )
        }

        /** True when tracks of [type] exist and none of their groups is supported, even beyond capabilities. */
        private fun typeUnplayable(tracks: Tracks, type: Int): Boolean {
            // Passing true accepts tracks beyond the device's reported capabilities. Two video
            // groups that are both unsupported give true, while a stream with no audio groups
            // gives false for audio.
            val groups = tracks.groups.filter { it.type == type }
            return groups.isNotEmpty() && groups.all { !it.isSupported(true) }
        }

        fun videoUnplayable(tracks: Tracks): Boolean = typeUnplayable(tracks, C.TRACK_TYPE_VIDEO)

        fun audioUnplayable(tracks: Tracks): Boolean = typeUnplayable(tracks, C.TRACK_TYPE_AUDIO)

        /** One-line group summary for the diagnostics log; `*` marks the selected track. */
        fun describe(tracks: Tracks): String = tracks.groups.joinToString(";") { group ->
            (0 until group.length).joinToString(",") { i ->
                "${group.getTrackFormat(i).sampleMimeType}=${group.getTrackSupport(i)}${if (group.isTrackSelected(i)) "*" else ""}"
            }
        }
    }
}
