package com.solrivia.app.data.catalog

/** The queue of items to play and the index in it to start at. */
data class PlaybackRequest(
    val items: List<PlaybackItem>,
    val startIndex: Int,
)
