package com.solrivia.app.playback.engine

/**
 * The ingredients of one engine-fallback decision, flattened into a pure value
 * so it can be evaluated without Android.
 */
data class FallbackContext(
    /** Playback is live, not VOD. */
    val isLive: Boolean,
    /** This session played at least once. */
    val playedBefore: Boolean,
    /** The broken URL is still the one being played. */
    val loadedIsCurrent: Boolean,
    /** VLC already made its attempt this session. */
    val vlcTried: Boolean,
    /** Exoplayer already made its retry this session. */
    val exoRetried: Boolean,
    val vlcAvailable: Boolean,
    /** The caller permits fallback at all. */
    val allowFallback: Boolean,
)
