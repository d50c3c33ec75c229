package com.solrivia.app.playback.engine

import android.content.Context
import android.view.View
import com.solrivia.app.playback.CaptionTrack
import com.solrivia.app.playback.PictureMode
import com.solrivia.app.playback.TrackOption

/**
 * Common surface of the playback engines: a [LiveLoad] in, controlled
 * through this interface, and rendered into a [View].
 */
interface PlayerEngine {
    val kind: EngineKind

    fun load(load: LiveLoad)

    /**
     * Stops the current load; [releaseSurface] asks the engine to let go
     * of its video surface as well.
     */
    fun stop(releaseSurface: Boolean = false)

    /** Frees the engine; it is not used afterwards. */
    fun release()

    fun play()

    fun pause()

    val isPlaying: Boolean

    /**
     * Milliseconds, the same unit as positionMs and durationMs.
     */
    fun seekTo(ms: Long)

    val positionMs: Long

    val durationMs: Long

    fun audioTrackOptions(): List<TrackOption>

    fun subtitleTrackOptions(): List<TrackOption>

    /** Caption tracks the user can pick; none by default. */
    fun captionTracks(): List<CaptionTrack> = emptyList()

    /** Clears any track selection made on this engine. */
    fun resetTrackSelection()

    /** Selects a caption track by its key; ignored by default. */
    fun selectCaption(key: String?) {}

    /**
     * The view given here is the one later passed to attachVideo and detachVideo.
     */
    fun createVideoView(ctx: Context): View

    /** Attaches the engine's video output to [v]. */
    fun attachVideo(v: View)

    /**
     * Counterpart of attachVideo for the same view.
     */
    fun detachVideo(v: View)

    /** Set the aspect-ratio preference (see [com.solrivia.app.playback.PictureMode]). */
    fun setPictureMode(mode: PictureMode)
}

/** Whether the engine has a load it is buffering or ready to play. */
internal val VodPlayerEngine.hasMedia: Boolean
    get() = mediaState == MediaState.BUFFERING || mediaState == MediaState.READY
