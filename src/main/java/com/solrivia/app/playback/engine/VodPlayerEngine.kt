package com.solrivia.app.playback.engine

/**
 * The VOD-specific surface of a player engine on top of the [PlayerEngine] contract.
 */
interface VodPlayerEngine : PlayerEngine {
    /** The engine's media state. */
    val mediaState: MediaState
    /** True while the engine is buffering. */
    val buffering: Boolean
    /** True once a playback position has been confirmed. */
    val positionConfirmed: Boolean
    /** True once there is a decoded picture to show. */
    val pictureSettled: Boolean
    /** Whether the user intends to be playing, independent of buffering. */
    val playWhenReady: Boolean
    /** Enables or disables the engine's touch controls. */
    fun setTouchControls(enabled: Boolean)
    /** Loads a VOD item. */
    fun load(load: VodLoad)
}
