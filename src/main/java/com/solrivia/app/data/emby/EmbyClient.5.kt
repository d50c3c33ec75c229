package com.solrivia.app.data.emby

class EmbyClient {

    /** A filtered, sorted, paged view over the user's Series. */
suspend fun seriesList(
        startIndex: Int,
        limit: Int,
        filter: EmbyBrowseFilter = EmbyBrowseFilter(),
    ): EmbyItemsPage {
        val acc = requireAccount()
        // Mutable because applyBrowse adds the filter's entries after the map is built; the
        // collections and search maps stay read-only since nothing is added to them.
        val params = mutableMapOf(
            "IncludeItemTypes" to "Series",
            "Recursive" to "true",
            "StartIndex" to startIndex.toString(),
            "Limit" to limit.toString(),
            "Fields" to defaultFields,
            "ImageTypeLimit" to "1",
        )
        // The base map sets no SortBy, so any ordering of the Series comes from what applyBrowse
        // writes; genreId is null, so no single-genre restriction is added here.
        params.applyBrowse(filter, genreId = null)
        return guarded(acc) { seriesBlock(acc, params) }
    }

    /** Emby collections (BoxSet items), one page sorted by title. */
suspend fun collections(
        startIndex: Int,
        limit: Int,
        descending: Boolean = false,
    ): EmbyItemsPage {
        val acc = requireAccount()
        // StartIndex and Limit pass through unchecked; to page, call again with startIndex +
        // limit, e.g. 0 then 50 for a limit of 50.
        val params = mapOf(
            "IncludeItemTypes" to "BoxSet",
            "Recursive" to "true",
            "SortBy" to "SortName",
            "SortOrder" to if (descending) "Descending" else "Ascending",
            "StartIndex" to startIndex.toString(),
            "Limit" to limit.toString(),
            "Fields" to defaultFields,
            "ImageTypeLimit" to "1",
        )
        return guarded(acc) { collectionsBlock(acc, params) }
    }

    /** Full-text search across the user's movies/series. One page. */
suspend fun searchItems(term: String, startIndex: Int, limit: Int): EmbyItemsPage {
        val acc = requireAccount()
        // The term is sent as given; movies and series come back mixed in one SortName order.
        val params = mapOf(
            "IncludeItemTypes" to "Movie,Series",
            "Recursive" to "true",
            "SearchTerm" to term,
            "SortBy" to "SortName",
            "SortOrder" to "Ascending",
            "StartIndex" to startIndex.toString(),
            "Limit" to limit.toString(),
            "Fields" to defaultFields,
            "ImageTypeLimit" to "1",
        )
        return guarded(acc) { searchBlock(acc, params) }
    }

    /** Partially-watched videos that can be resumed. */
suspend fun resumeItems(limit: Int = 12): List<EmbyItem> {
        val acc = requireAccount()
        // There is no IncludeItemTypes or Recursive here; MediaTypes=Video is the only type
        // restriction.
        val params = mapOf(
            "Limit" to limit.toString(),
            "MediaTypes" to "Video",
            "Fields" to defaultFields,
            "ImageTypeLimit" to "1",
        )
        return guarded(acc) { resumeBlock(acc, params) }
    }

    /** Most-recently-played movies/episodes, newest first. Unlike [resumeItems] this
     *  includes finished titles. */
suspend fun recentlyPlayed(limit: Int = 12): List<EmbyItem> {
        val acc = requireAccount()
        // IsPlayed keeps finished titles, and DatePlayed descending puts the latest play first;
        // with the default limit of 12, only the twelve most recent come back.
        val params = mapOf(
            "IncludeItemTypes" to "Movie,Episode",
            "Recursive" to "true",
            "Filters" to "IsPlayed",
            "SortBy" to "DatePlayed",
            "SortOrder" to "Descending",
            "Limit" to limit.toString(),
            "Fields" to defaultFields,
            "ImageTypeLimit" to "1",
        )
        return guarded(acc) { recentBlock(acc, params) }
    }

    /** Drops an item from the resume list. */
suspend fun removeFromResume(itemId: String) {
        val acc = requireAccount()
        guarded(acc) { removeBlock(acc, itemId) }
    }

    /** Clears an item's played state. */
suspend fun markUnplayed(itemId: String) {
        val acc = requireAccount()
        guarded(acc) { markBlock(acc, itemId) }
    }

    /** Item fields requested with every listing. */
    private val defaultFields: String

    suspend fun movies(
        startIndex: Int,
        limit: Int,
        filter: EmbyBrowseFilter,
    ): EmbyItemsPage {
        val acc = requireAccount()
        val params = mutableMapOf(
            "IncludeItemTypes" to "Movie",
            "Recursive" to "true",
            "StartIndex" to startIndex.toString(),
            "Limit" to limit.toString(),
            "Fields" to defaultFields,
            "ImageTypeLimit" to "1",
        )
        // Browse presentation honors the full EmbyBrowseFilter.
        params.applyBrowse(filter, genreId = null)
        return guarded(acc) { movieBlock(acc, params) }
    }
}
