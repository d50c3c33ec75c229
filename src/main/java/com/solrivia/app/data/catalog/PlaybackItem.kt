package com.solrivia.app.data.catalog

import com.solrivia.app.playback.engine.VodEngineKey

/**
 * One playable item handed from a list/detail screen to the player. [startPositionMs] is where playback starts.
 */
data class PlaybackItem(
    val url: String,
    val title: String,
    val kind: PlaybackKind,
    val startPositionMs: Long = 0L,
    val imageUrl: String? = null,
    // Total length when known; null otherwise.
    val durationMs: Long? = null,
    // Key the player reports an Xtream stop position/finish against. Null = no Xtream write-back.
    val xtreamResumeKey: String? = null,
    // When playing an Emby-sourced item, the Emby item id the player reports playback progress against.
    // Null = not an Emby item.
    val embyItemId: String? = null,
    // The provider's container extension for an Xtream VOD/episode (e.g. "mkv"). Null for everything else.
    val containerExt: String? = null,
    // Set when starting from the beginning: the stored resume position is ignored.
    val ignoreStoredResume: Boolean = false,
    // The playback engine chosen for this title, if any.
    val engineKey: VodEngineKey? = null,
    // Key a recording's resume position is saved under. Null = no recording resume.
    val recordingResumeKey: String? = null,
    // Media details text for the overlay; null until known.
    val mediaInfo: String? = null,
)
