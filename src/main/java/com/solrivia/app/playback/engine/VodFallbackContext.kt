package com.solrivia.app.playback.engine

/**
 * Snapshot of the facts a VOD fallback decision depends on after an engine
 * reports a failure.
 */
data class VodFallbackContext(
    /** The failed item had played before. */
    val playedBefore: Boolean,
    /** The failed item is still the loaded one. */
    val loadedIsCurrent: Boolean,
    /** The VLC engine has already been tried. */
    val vlcTried: Boolean,
    /** The Exo retry has already run. */
    val exoRetried: Boolean,
    /** The VLC engine is usable on this device. */
    val vlcUsable: Boolean,
    /** The active source carries a key. */
    val keyed: Boolean,
    /** The source allows the VLC fallback. */
    val sourceAllowsVlc: Boolean,
    /** Whether the fallback is enabled at all. */
    val allowFallback: Boolean,
)
