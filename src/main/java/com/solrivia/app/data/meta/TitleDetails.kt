package com.solrivia.app.data.meta

import java.util.Locale

/**
 * Rich detail fields for a title; gaps can be filled from TMDB metadata.
 */
data class TitleDetails(
    val plot: String = "",
    val posterUrl: String = "",
    val backdropUrl: String = "",
    val year: String = "",
    val runtime: String = "",
    val genres: List<String> = emptyList(),
    val rating: String = "",          // e.g. "8.6"
    val cast: List<CastMember> = emptyList(),
    val directors: List<String> = emptyList(),
    val creators: List<String> = emptyList(),
    val trailerYouTubeId: String? = null,        // YouTube video id, or null
    val seasons: Int? = null,
) {
    /** True when any of the core display fields is missing. */
    val hasCoreGaps: Boolean get() = plot.isBlank()
        || posterUrl.isBlank()
        || backdropUrl.isBlank()
        || cast.isEmpty()
        || genres.isEmpty()

    /** True when any field is still missing (core, year, runtime, rating, director, or trailer). */
    val hasGaps: Boolean get() = plot.isBlank()
        || posterUrl.isBlank()
        || backdropUrl.isBlank()
        || year.isBlank()
        || runtime.isBlank()
        || genres.isEmpty()
        || rating.isBlank()
        || cast.isEmpty()
        || directors.isEmpty()
        || trailerYouTubeId.isNullOrBlank()

    /** Fills fields we don't have from [meta], keeping anything we already have. */
    fun fillMissing(meta: TmdbMeta): TitleDetails = copy(
        plot = plot.ifBlank { (meta.overview ?: "").trim() },
        posterUrl = posterUrl.ifBlank { TmdbImages.poster(meta.posterPath) ?: "" },
        backdropUrl = backdropUrl.ifBlank { TmdbImages.backdrop(meta.backdropPath) ?: "" },
        year = year.ifBlank { meta.year?.toString() ?: "" },
        // Runtime in minutes rendered as "H:MM:00"
        runtime = runtime.ifBlank {
            // For example, 135 minutes gives "2:15:00" and 45 gives "0:45:00". Zero or negative
            // runtimes stay blank, so hasGaps still reports them.
            meta.runtimeMin?.takeIf { it > 0 }?.let { "%d:%02d:00".format(it / 60, it % 60) } ?: ""
        },
        genres = genres.ifEmpty { meta.genres.filter { it.isNotBlank() } },
        rating = rating.ifBlank {
            // Locale.US keeps a dot as the decimal separator whatever the device locale, so 8.64
            // becomes "8.6". A rating of 0 or less counts as absent and leaves the field blank.
            meta.rating?.takeIf { it > 0.0 }?.let { "%.1f".format(Locale.US, it) } ?: ""
        },
        cast = cast.ifEmpty {
            // Unnamed cast entries are dropped, and a missing character becomes an empty string.
            meta.cast.filter { it.name.isNotBlank() }.map {
                CastMember(it.name, it.character ?: "", TmdbImages.profile(it.profilePath))
            }
        },
        directors = directors.ifEmpty { meta.directors.filter { it.isNotBlank() } },
        creators = creators.ifEmpty { meta.creators.filter { it.isNotBlank() } },
        trailerYouTubeId = trailerYouTubeId?.takeIf { it.isNotBlank() }
            ?: meta.trailer?.takeIf { YT_ID.matches(it) },
        seasons = seasons ?: meta.seasons?.takeIf { it > 0 },
    )

    private companion object {
        // A trailer key is taken only if it is 6 to 20 letters, digits, underscores or hyphens.
        // Anything else leaves trailerYouTubeId null.
        val YT_ID = Regex("^[A-Za-z0-9_-]{6,20}$")
    }
}
