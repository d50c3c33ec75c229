package com.solrivia.app.ui.details

/** Snapshot of resume progress for an episode row. */
data class EpisodeProgress(
    val positionMs: Long,
    val durationMs: Long? = null,
    val played: Boolean = false,
)
