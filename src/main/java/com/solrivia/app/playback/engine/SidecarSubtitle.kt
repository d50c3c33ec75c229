package com.solrivia.app.playback.engine

/**
 * A subtitle file served beside the stream, attached to the player as
 * its own selectable subtitle track.
 *
 * [id], when set, identifies the track for selection (see
 * [SidecarSelection]).
 */
data class SidecarSubtitle(
    val url: String,
    val format: String,
    val language: String?,
    val label: String?,
    val id: String? = null,
) {
    /** Leaves out [url]. */
    override fun toString(): String =
        "SidecarSubtitle(format=$format, language=$language, label=$label, id=$id)"
}
