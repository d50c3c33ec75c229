package com.solrivia.app.ui.library

import com.solrivia.app.data.emby.EmbyBrowseFilter
import com.solrivia.app.data.emby.WatchedFilter

/**
 * The filter/sort model driving library browsing. It builds an [EmbyBrowseFilter] for an Emby
 * items request.
 */
data class LibraryFilter(
    val sortBy: LibrarySort = LibrarySort.NAME,
    val sortDescending: Boolean = false,
    val year: Int? = null,
    val minRating: Double? = null,
    val genre: String? = null,
    val watched: WatchedFilter = WatchedFilter.ALL,
    val favoritesOnly: Boolean = false,
) {
    /** Render to the query fields of an Emby items request. */
    fun toEmby(): EmbyBrowseFilter = EmbyBrowseFilter(
        sortBy = when (sortBy) {
            // This `when` covers every LibrarySort value, so adding a new one won't compile until
            // it gets an Emby sort field here.
            LibrarySort.NAME -> "SortName"
            LibrarySort.DATE_ADDED -> "DateCreated"
            // YEAR sorts by production year; premiere date is its own option.
            LibrarySort.YEAR -> "ProductionYear"
            LibrarySort.PREMIERE_DATE -> "PremiereDate"
            LibrarySort.RATING -> "CommunityRating"
        },
        sortDescending = sortDescending,
        years = year?.let { listOf(it) } ?: emptyList(),
        minCommunityRating = minRating,
        watched = watched,
        favoritesOnly = favoritesOnly,
    )
}
