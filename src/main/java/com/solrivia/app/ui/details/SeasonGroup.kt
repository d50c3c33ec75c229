package com.solrivia.app.ui.details

/** One season's episodes. */
data class SeasonGroup(val season: Int, val episodes: List<EpisodeRow>)
