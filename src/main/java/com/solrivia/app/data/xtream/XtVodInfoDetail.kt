/*
 * Holds the detail block of a video-on-demand entry decoded with kotlinx.serialization, with each
 * field read through a custom Flex serializer. Every property has a default, so a key missing from
 * the payload decodes to an empty string, zero, an empty list or null instead of failing. The TMDB
 * identifier is derived later from two raw string fields rather than decoded directly.
 */
package com.solrivia.app.data.xtream

import com.solrivia.app.core.FlexInt
import com.solrivia.app.core.FlexString
import com.solrivia.app.core.FlexStringList
import com.solrivia.app.data.meta.MetaKind
import com.solrivia.app.data.meta.TitleCleaner
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps the payload's snake_case or run-together keys onto the camelCase properties;
 * fields without it use their own name as the key.
 */
@Serializable
data class XtVodInfoDetail(
    @Serializable(with = FlexString::class) val plot: String = "",
    @Serializable(with = FlexString::class) val genre: String = "",
    @SerialName("releasedate") @Serializable(with = FlexString::class) val releaseDate: String = "",
    @Serializable(with = FlexString::class) val duration: String = "",
    @SerialName("duration_secs") @Serializable(with = FlexInt::class) val durationSecs: Int = 0,
    @Serializable(with = FlexString::class) val rating: String = "",
    @SerialName("movie_image") @Serializable(with = FlexString::class) val movieImage: String = "",
    @SerialName("backdrop_path") @Serializable(with = FlexStringList::class) val backdropPath: List<String> = emptyList(),
    @Serializable(with = FlexStringList::class) val cast: List<String> = emptyList(),
    @Serializable(with = FlexStringList::class) val actors: List<String> = emptyList(),
    @Serializable(with = FlexStringList::class) val director: List<String> = emptyList(),
    @SerialName("youtube_trailer") @Serializable(with = FlexString::class) val youtubeTrailer: String = "",
    // Provider-supplied TMDB identifiers; empty when not present.
    @SerialName("tmdb_id") @Serializable(with = FlexString::class) val tmdbIdRaw: String = "",
    @SerialName("tmdb") @Serializable(with = FlexString::class) val tmdbRaw: String = "",
    // Stream metadata for the video and audio tracks; null when not present.
    @Serializable(with = FlexStreamInfo::class) val video: XtStreamInfo? = null,
    @Serializable(with = FlexStreamInfo::class) val audio: XtStreamInfo? = null,
) {
    /**
     * The value is recomputed on each access and has no backing field, so it is not serialized. It
     * tries tmdbIdRaw first and falls back to tmdbRaw only when that parse returns null, parsing
     * both as a movie.
     */
    val tmdbId: Long?
        get() = TitleCleaner.parseTmdbId(tmdbIdRaw, MetaKind.MOVIE)
            ?: TitleCleaner.parseTmdbId(tmdbRaw, MetaKind.MOVIE)
}
