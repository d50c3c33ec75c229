/*
 * Loads the library named by refId, records its id and any non-blank name as title, maps its
 * collection type to Emby include types, then builds the rail from its genres.
 */
package com.solrivia.app.ui.library

import com.solrivia.app.core.Outcome
import com.solrivia.app.core.outcomeOf

internal suspend fun LibraryViewModel.setupResult() {
    val libraryId = refId ?: error("Missing library id")
    val library = graph.emby.item(libraryId)
    embyLibraryId = libraryId
    if (library.name.isNotBlank()) title = library.name
    // Example: "tvshows" gives "Series"; any unmatched type includes all three kinds.
    embyIncludeTypes =
        when (library.collectionType) {
            "movies" -> "Movie"
            "tvshows" -> "Series"
            "homevideos" -> "Video"
            else -> "Movie,Series,Video"
        }
    // A failed genre fetch leaves the genre rail empty.
    val genres =
        outcomeOf { fetchGenres(libraryId) }.let { genreOutcome ->
            when (genreOutcome) {
                is Outcome.Ok -> genreOutcome.value.map { RailEntry(it.id, it.name) }
                is Outcome.Err -> emptyList()
            }
        }
    // Pinned to the top of the rail whenever the library includes movies.
    rail =
        if (
            embyIncludeTypes.contains("Movie")
        ) {
            // The collections entry precedes the genres, so two genres give a three-entry rail.
            listOf(RailEntry("__collections__", "▦ Collections")) + genres
        } else {
            genres
        }
}
