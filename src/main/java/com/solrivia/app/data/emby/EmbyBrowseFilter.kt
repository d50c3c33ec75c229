/*
 * Holds one immutable browse sort and filter choice; data-class copies with changed fields make
 * new selections, and isDefault reports whether nothing differs from the defaults.
 */
package com.solrivia.app.data.emby

/** Sort + filter selection. Defaults mean "no filter". */
data class EmbyBrowseFilter(
    val sortBy: String = "SortName",
    val sortDescending: Boolean = false,
    val years: List<Int> = emptyList(),            // empty = all years
    val minCommunityRating: Double? = null,        // null = any
    val watched: WatchedFilter = WatchedFilter.ALL,
    val favoritesOnly: Boolean = false,
    val genreId: String? = null,
) {
    /**
     * True only when every field equals its constructor default, so the literal "SortName" here
     * must track the default above; for example, years = listOf(2020) makes it false.
     */
    val isDefault: Boolean
        get() = sortBy == "SortName" && !sortDescending &&
            years.isEmpty() && minCommunityRating == null &&
            watched == WatchedFilter.ALL && !favoritesOnly && genreId == null
}
