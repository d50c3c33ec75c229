package com.solrivia.app.playback

/** The resolved next caption step. */
sealed class CaptionStep {
    /** Turn the caption display off. */
    object TurnOff : CaptionStep()

    /** Turn captions on with [track]. */
    data class Select(val track: CaptionTrack) : CaptionStep()

    /** Nothing usable is available. */
    object Unavailable : CaptionStep()
}
