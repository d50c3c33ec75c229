/*
 * Carries one episode's fields as a data class; duration, stream info and air dates default to
 * zero, null or empty.
 */
package com.solrivia.app.data.xtream

data class XtEpisode(
    val id: Int,
    val title: String,
    val season: Int,
    val episodeNum: Int,
    val containerExtension: String,
    val plot: String,
    val imageUrl: String,
    val durationSecs: Int = 0,
    val video: XtStreamInfo? = null,
    val audio: XtStreamInfo? = null,
    val airDates: List<String> = emptyList(),
)
