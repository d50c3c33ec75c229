package com.solrivia.app.playback.engine

import androidx.media3.common.PlaybackException

/**
 * Forwarding relay to the real callbacks sink, for an engine that must exist
 * before its sink does. Events are dropped while [target] is null.
 */
class LiveEngineCallbacksRelay : LiveEngineCallbacks {
    /**
     * May be set or replaced at any time; each event goes to the target set when it fires, and
     * nothing is buffered while it is null.
     */
    var target: LiveEngineCallbacks? = null

    override fun onReady(kind: EngineKind) { target?.onReady(kind) }

    override fun onRendered() { target?.onRendered() }

    override fun onExoError(error: PlaybackException) { target?.onExoError(error) }

    override fun onExoTracksUnplayable(reason: String) {
        target?.onExoTracksUnplayable(reason)
    }

    override fun onVlcFailure(f: VlcFailure) { target?.onVlcFailure(f) }

    override fun onTracksChanged() { target?.onTracksChanged() }

    override fun onEnded() { target?.onEnded() }

    override fun onFontWait(waiting: Boolean) { target?.onFontWait(waiting) }
}
