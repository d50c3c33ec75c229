/*
 * Wraps one ExoPlayer as a VOD engine. load builds a MediaItem, adding sidecar subtitle
 * configurations when there are any, resets the per-load flags and starts playback. A
 * Player.Listener turns state changes, errors, first frames, discontinuities and track changes
 * into callbacks and Compose state. The flags loadActive, confirmed, unplayableReported and
 * released are shared between load, stop, release and the listener. A subtitle hint waits until
 * onTracksChanged can apply it, and the override it sets is dropped on the next load or stop.
 * Views are attached by pointing a PlayerView at the player, and the remembered picture mode and
 * touch-control setting are applied to each new view.
 */
package com.solrivia.app.playback.engine

import android.content.Context
import android.net.Uri
import android.util.Log
import android.view.View
import androidx.compose.runtime.mutableStateOf
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.solrivia.app.AppGraph
import com.solrivia.app.playback.AppDataSourceFactory
import com.solrivia.app.playback.PictureMode
import com.solrivia.app.playback.TrackOption
import com.solrivia.app.playback.audioTrackOptions
import com.solrivia.app.playback.subtitleTrackOptions
import okhttp3.Call

/** ExoPlayer-backed VOD engine. */
class VodExoEngine(
    graph: AppGraph,
    private val callbacks: LiveEngineCallbacks,
    touchControls: Boolean,
) : VodPlayerEngine {

    companion object {
        private const val TAG = "VodExoEngine"

        // Internal backward jumps larger than this are undone while sidecar subtitles are loaded.
        private const val INTERNAL_REWIND_LIMIT_MS = 10_000L

        /**
         * "vtt" maps to WebVTT and "ass" to SSA. Any other format string, including an unknown or
         * empty one, falls back to SubRip.
         */
        private fun subtitleMime(format: String) = when (format) {
            "vtt" -> MimeTypes.TEXT_VTT
            "ass" -> MimeTypes.TEXT_SSA
            else -> MimeTypes.APPLICATION_SUBRIP
        }
    }

    override val kind = EngineKind.EXO
    private var touchControls = touchControls
    /**
     * The player is built once in init and is used until release().
     */
    private val player: ExoPlayer

    /**
     * Held as Compose state so that UI reading buffering recomposes when it changes.
     */
    private val bufferingState = mutableStateOf(false)
    override val buffering: Boolean get() = bufferingState.value
    /**
     * Set only between load and stop. The listener updates buffering and picture-settled only
     * while it is set.
     */
    private var loadActive = false
    /**
     * Set when the player reaches READY or ENDED and exposed as positionConfirmed. load and stop
     * reset it, so the position is not trusted until the new item is ready.
     */
    private var confirmed = false
    /**
     * Keeps onExoTracksUnplayable to at most one call per load. It is reset only in load.
     */
    private var unplayableReported = false
    /**
     * Once set, load, stop, resetTrackSelection, release and the listener callbacks return
     * immediately.
     */
    private var released = false
    /**
     * Holds the last view attached, so setting changes reach it and release can unhook it.
     */
    private var attachedView: PlayerView? = null
    /**
     * Holds the sidecar id to select once its text group appears. Null means no selection is
     * pending.
     */
    private var pendingSubtitleId: String? = null
    // Text group whose override selectPendingSubtitle set; cleared on the next load or stop.
    private var autoSubtitleGroup: TrackGroup? = null

    init {
        // EXTENSION_RENDERER_MODE_ON adds extension decoders where they are present, while still
        // preferring the platform decoders.
        val renderersFactory = DefaultRenderersFactory(graph.appContext)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
        player = ExoPlayer.Builder(graph.appContext, renderersFactory)
            // The data source reads its SMB settings from the recorder config.
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(
                    AppDataSourceFactory(
                        graph.appContext,
                        graph.embyHttp,
                        { graph.recorder.config.value.smb },
                    )
                )
            )
            .build()
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (released) return
                // For example, READY after a load turns buffering from true to false, and a later
                // rebuffer turns it back on.
                if (loadActive) setBuffering(state == Player.STATE_BUFFERING)
                when (state) {
                    Player.STATE_READY -> {
                        confirmed = true
                        callbacks.onReady(EngineKind.EXO)
                        val tracks = player.currentTracks
                        val groups = tracks.groups
                        // These only test whether a group of that type exists. They do not test
                        // whether it can be played.
                        val hasVideo = groups.any { it.type == C.TRACK_TYPE_VIDEO }
                        val hasAudio = groups.any { it.type == C.TRACK_TYPE_AUDIO }
                        // Without playable video no first frame will render, so settle the picture here.
                        if (loadActive && (!hasVideo || ExoEngine.videoUnplayable(tracks))) {
                            setPictureSettled(true)
                        }
                        // If onTracksChanged has already reported this load, the flag stops a
                        // second report here.
                        if (!hasVideo && !hasAudio && !unplayableReported) {
                            unplayableReported = true
                            callbacks.onExoTracksUnplayable("no tracks")
                        }
                    }
                    // Played to completion.
                    Player.STATE_ENDED -> {
                        confirmed = true
                        // An ended item with no track groups at all counts as unplayable. It is
                        // reported before onEnded.
                        if (player.currentTracks.groups.isEmpty() && !unplayableReported) {
                            unplayableReported = true
                            callbacks.onExoTracksUnplayable("no tracks")
                        }
                        callbacks.onEnded()
                    }
                    else -> {}
                }
            }
            override fun onPlayerError(error: PlaybackException) {
                // Errors are passed on unchanged. The engine itself neither stops nor retries.
                if (!released) callbacks.onExoError(error)
            }
            override fun onRenderedFirstFrame() {
                if (released) return
                // The picture settles only during an active load, but onRendered is forwarded
                // either way.
                if (loadActive) setPictureSettled(true)
                callbacks.onRendered()
            }
            // With sidecar subtitles loaded, an internal discontinuity can jump playback backwards:
            // restore the earlier position, once per load.
            override fun onPositionDiscontinuity(
                oldPosition: Player.PositionInfo,
                newPosition: Player.PositionInfo,
                reason: Int,
            ) {
                if (released || !rewindGuardArmed) return
                if (reason != Player.DISCONTINUITY_REASON_INTERNAL) return
                if (oldPosition.mediaItemIndex != newPosition.mediaItemIndex) return // playlist advance; rewind guard is same-item by definition
                // A positive value means playback jumped backwards. From 120000 to 5000 gives
                // 115000, which is over the limit, so the engine seeks back to 120000. From 120000
                // to 115000 gives 5000, which is ignored.
                val rewoundMs = oldPosition.positionMs - newPosition.positionMs
                if (rewoundMs > INTERNAL_REWIND_LIMIT_MS) {
                    rewindGuardArmed = false // one restore per load
                    Log.w(TAG, "internal rewind ${oldPosition.positionMs} -> ${newPosition.positionMs} ms with sidecars; restoring")
                    player.seekTo(oldPosition.positionMs)
                }
            }
            // Apply a pending subtitle pre-selection and report unplayable tracks.
            override fun onTracksChanged(tracks: Tracks) {
                if (released) return
                // Any override set here shows up in a later onTracksChanged. The callbacks below
                // still see the current selection.
                selectPendingSubtitle(tracks)
                callbacks.onTracksChanged()
                if (!unplayableReported &&
                    (ExoEngine.videoUnplayable(tracks) || ExoEngine.audioUnplayable(tracks))
                ) {
                    unplayableReported = true
                    callbacks.onExoTracksUnplayable(ExoEngine.describe(tracks))
                }
            }
        })
    }

    /**
     * Writes only when the value differs.
     */
    private fun setBuffering(value: Boolean) { if (bufferingState.value != value) bufferingState.value = value }

    /**
     * Becomes true on the first rendered frame, or at READY when there is no playable video. load
     * and stop set it back to false.
     */
    private val pictureSettledState = mutableStateOf(false)
    override val pictureSettled: Boolean get() = pictureSettledState.value
    private fun setPictureSettled(value: Boolean) { if (pictureSettledState.value != value) pictureSettledState.value = value }

    override fun load(load: VodLoad) {
        if (released) return
        dropAutoSubtitleOverride() // clear a previous load's automatic subtitle override
        // With no sidecars the item is built from the URI alone.
        val item = if (load.subtitles.isEmpty()) {
            MediaItem.fromUri(load.url)
        } else {
            MediaItem.Builder().setUri(load.url).setSubtitleConfigurations(
                load.subtitles.map { sub ->
                    MediaItem.SubtitleConfiguration.Builder(Uri.parse(sub.url))
                        .setMimeType(subtitleMime(sub.format))
                        .setLanguage(sub.language)
                        .setLabel(sub.label)
                        .setId(sub.id)
                        .setSelectionFlags(SidecarSelection.exoFlags(sub, load.selectSubtitleId))
                        .build()
                }
            ).build()
        }
        unplayableReported = false
        // Only sidecar loads arm the rewind guard.
        rewindGuardArmed = load.subtitles.isNotEmpty()
        // Keep the subtitle hint only if it names one of the sidecars.
        pendingSubtitleId = load.selectSubtitleId?.takeIf { hint -> load.subtitles.any { it.id == hint } }
        // All per-load flags are reset before the new item is handed to the player.
        confirmed = false
        setPictureSettled(false)
        // enter the buffering phase
        setBuffering(true)
        loadActive = true
        // A start of 0 or less passes C.TIME_UNSET, so the player uses its default start position.
        // A start of 90000 begins at 1:30.
        player.setMediaItem(item, if (load.startMs > 0L) load.startMs else C.TIME_UNSET)
        player.prepare()
        player.playWhenReady = true
    }

    /** Whether the sidecar rewind guard may still restore a position in this load. */
    private var rewindGuardArmed = false

    /** Selects the hinted text track as soon as its group appears, unless it is already selected. */
    private fun selectPendingSubtitle(tracks: Tracks) {
        val wanted = pendingSubtitleId ?: return
        for (group in tracks.groups) {
            if (group.type != C.TRACK_TYPE_TEXT) continue
            // Takes the first track whose format id matches the hint according to
            // SidecarSelection.isTrack. Groups with no match are skipped.
            val index = (0 until group.length).firstOrNull {
                SidecarSelection.isTrack(group.getTrackFormat(it).id, wanted)
            } ?: continue
            pendingSubtitleId = null // committed: later track changes must not re-select
            if (group.isTrackSelected(index)) return // already selected; nothing to override
            // The group is remembered so that dropAutoSubtitleOverride can clear exactly this
            // override later.
            autoSubtitleGroup = group.mediaTrackGroup
            // Text is re-enabled as well, because an override on a disabled track type would not
            // take effect.
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, index))
                .build()
            return
        }
    }

    /** Clears the override set by selectPendingSubtitle. */
    private fun dropAutoSubtitleOverride() {
        // Only the group remembered from selectPendingSubtitle is cleared. Overrides on other
        // groups stay.
        val group = autoSubtitleGroup ?: return
        autoSubtitleGroup = null
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .clearOverride(group).build()
    }

    /**
     * Live loads reuse the VOD path with no start position and no sidecars, so the rewind guard
     * stays disarmed.
     */
    override fun load(load: LiveLoad) = load(VodLoad(load.url, 0L, emptyList(), load.userAgent))

    override fun stop(releaseSurface: Boolean) {
        if (released) return
        loadActive = false
        pendingSubtitleId = null // a pending pre-selection must not survive into the next load
        dropAutoSubtitleOverride()
        player.stop()
        // The items are cleared after stopping, so the next load starts from an empty playlist.
        player.clearMediaItems()
        confirmed = false
        setBuffering(false)
        setPictureSettled(false)
    }

    /** Clears all track overrides and re-enables text tracks. */
    override fun resetTrackSelection() {
        if (released) return
        // Every override is cleared here, including any automatic subtitle override.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .clearOverrides()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
            .build()
    }

    override fun release() {
        if (released) return
        released = true
        // The view is unhooked first, so it does not keep a released player.
        attachedView?.let { it.player = null }
        player.release()
    }

    override val positionMs: Long get() = player.currentPosition
    /**
     * ExoPlayer returns C.TIME_UNSET while the duration is unknown.
     */
    override val durationMs: Long get() = player.duration
    override val isPlaying: Boolean get() = player.isPlaying
    override val playWhenReady: Boolean get() = player.playWhenReady
    override val positionConfirmed: Boolean get() = confirmed
    /**
     * STATE_IDLE and any other value map to IDLE.
     */
    override val mediaState: MediaState get() = when (player.playbackState) {
        Player.STATE_READY -> MediaState.READY
        Player.STATE_BUFFERING -> MediaState.BUFFERING
        Player.STATE_ENDED -> MediaState.ENDED
        else -> MediaState.IDLE
    }

    override fun play() { player.play() }
    override fun pause() { player.pause() }
    override fun seekTo(ms: Long) { player.seekTo(ms) }
    override fun setTouchControls(enabled: Boolean) {
        touchControls = enabled
        // Only the current view is changed. Views created later read touchControls in
        // createVideoView.
        attachedView?.useController = enabled
    }

    override fun audioTrackOptions(): List<TrackOption> = audioTrackOptions(player)
    override fun subtitleTrackOptions(): List<TrackOption> = subtitleTrackOptions(player)

    private var pictureMode = PictureMode.FIT
    override fun setPictureMode(mode: PictureMode) {
        pictureMode = mode
        // The mode is remembered so that views created or attached later get it too.
        attachedView?.resizeMode = exoResizeMode(mode)
    }

    override fun createVideoView(ctx: Context): View =
        PlayerView(ctx).apply {
            useController = touchControls
            // Show the player's subtitle button.
            setShowSubtitleButton(true)
            keepScreenOn = true
            resizeMode = exoResizeMode(pictureMode)
        }

    override fun attachVideo(v: View) {
        (v as? PlayerView)?.let {
            it.resizeMode = exoResizeMode(pictureMode)
            it.player = player
            attachedView = it
        }
    }

    override fun detachVideo(v: View) {
        (v as? PlayerView)?.let { it.player = null; if (attachedView === it) attachedView = null }
    }
}
