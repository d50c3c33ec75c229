package com.solrivia.app.ui.details

import com.solrivia.app.data.catalog.PlaybackItem

/**
 * One episode as the UI needs it.
 * Always carries a [PlaybackItem] for playing the episode.
 */
data class EpisodeRow(
    val season: Int,
    val episode: Int,
    val title: String,
    val playback: PlaybackItem,
    val thumbUrl: String? = null,
    val overview: String = "",
    val durationMs: Long? = null,
    val mediaLine: String? = null,
    val airDate: String? = null,
    /** Defaults to the Emby item id, then the Xtream resume key, then the URL. */
    val key: String = playback.embyItemId ?: playback.xtreamResumeKey ?: playback.url,
)
