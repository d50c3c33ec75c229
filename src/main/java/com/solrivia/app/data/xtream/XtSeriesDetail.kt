/*
 * Gathers a series' details and its episodes grouped by season number.
 */
package com.solrivia.app.data.xtream

data class XtSeriesDetail(
    val name: String,
    val plot: String,
    val cover: String,
    val episodesBySeason: Map<Int, List<XtEpisode>>,
    val backdropPath: List<String> = emptyList(),
    val cast: List<String> = emptyList(),
    val director: List<String> = emptyList(),
    val genre: String = "",
    val releaseDate: String = "",
    val tmdbId: Long? = null
)
