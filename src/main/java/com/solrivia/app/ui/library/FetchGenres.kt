/*
 * Fetches a library's genres, filtered by embyIncludeTypes from setupResult.
 */
package com.solrivia.app.ui.library

import com.solrivia.app.data.emby.EmbyItem

internal suspend fun LibraryViewModel.fetchGenres(libraryId: String): List<EmbyItem> =
    graph.emby.genres(libraryId, embyIncludeTypes)
