package com.solrivia.app.data.meta

import kotlinx.serialization.Serializable

/**
 * One title's TMDB metadata as the resolver's `/meta/{kind}` endpoint returns it (schema [v] 1).
 * Every field has a default, so a reply missing any key still decodes; [MetaClient] then rejects
 * a wrong [v] or a non-positive [tmdbId]. Image fields are TMDB paths ("/abc.jpg") that
 * [TmdbImages] turns into URLs.
 */
@Serializable
data class TmdbMeta(
    val v: Int = 0,
    val tmdbId: Long = 0L,
    val title: String? = null,
    val originalTitle: String? = null,
    val overview: String? = null,
    val posterPath: String? = null,
    val backdropPath: String? = null,
    val year: Int? = null,
    /** Runtime in minutes. */
    val runtimeMin: Int? = null,
    val genres: List<String> = emptyList(),
    /** Average vote, 0 to 10. */
    val rating: Double? = null,
    val cast: List<TmdbCast> = emptyList(),
    val directors: List<String> = emptyList(),
    val creators: List<String> = emptyList(),
    /** YouTube video id of the trailer. */
    val trailer: String? = null,
    /** Number of seasons, for TV. */
    val seasons: Int? = null,
)
