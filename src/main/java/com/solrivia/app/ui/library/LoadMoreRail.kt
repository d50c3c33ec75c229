/*
 * Loads a rail's next page by delegating to loadNextPage.
 */
package com.solrivia.app.ui.library

import com.solrivia.app.data.catalog.ContentItem

private suspend fun LibraryViewModel.loadMoreRail(railId: String): List<ContentItem> =
    loadNextPage(railId)
