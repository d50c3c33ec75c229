package com.solrivia.app.playback.engine

/**
 * ExoPlayer error facts flattened into a pure value so classification is a
 * function of plain data. Nullable fields are null when absent.
 */
data class ExoFailure(
    val errorCode: Int,
    val httpStatus: Int? = null,
    /** Format support reported by the player's renderers, or null when nothing was reported. */
    val rendererFormatSupport: Int? = null,
    val noSuitableDecoder: Boolean = false,
    /** A codec fault that is likely momentary. */
    val transientCodecFault: Boolean = false,
    /** The media extractor crashed on the source. */
    val extractorCrashed: Boolean = false,
    /** The player's tracks could not be played. */
    val tracksUnplayable: Boolean = false,
)
