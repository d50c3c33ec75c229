package com.solrivia.app.playback.engine

import androidx.media3.common.PlaybackException

/**
 * Engine → session notifications: outcomes flowing up from an engine.
 */
interface LiveEngineCallbacks {
    /**
     * Only onEnded and onFontWait have default bodies; implementers must supply every other
     * callback.
     */
    fun onReady(kind: EngineKind)

    /** The engine reported a rendered video frame. */
    fun onRendered()

    fun onExoError(error: PlaybackException)

    /** Exoplayer's tracks turned out unplayable, for the given [reason]. */
    fun onExoTracksUnplayable(reason: String)

    /** VLC reported a failure. */
    fun onVlcFailure(f: VlcFailure)

    /** The engine's tracks changed. */
    fun onTracksChanged()

    /** Playback ended. */
    fun onEnded() {}

    /** Exoplayer started or stopped waiting on a font. */
    fun onFontWait(waiting: Boolean) {}
}
