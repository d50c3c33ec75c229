package com.solrivia.app.playback

/**
 * The caption pin. [key] identifies the pinned caption track, or is `null` when there is no
 * track to pin.
 */
internal data class CaptionPin(val key: String?)
