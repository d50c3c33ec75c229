package com.solrivia.app.playback.engine

/**
 * A VLC playback failure handed to the host: [kind] drives the fallback decision and [message] is
 * the text shown to the viewer.
 */
data class VlcFailure(
    val kind: VlcFailureKind,
    val message: String,
)
