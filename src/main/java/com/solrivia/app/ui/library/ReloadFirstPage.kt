/*
 * Re-fetches a rail's first page by delegating to loadFirstPage unchanged.
 */
package com.solrivia.app.ui.library

import com.solrivia.app.data.catalog.ContentItem

private suspend fun LibraryViewModel.reloadFirstPage(railId: String): List<ContentItem> =
    loadFirstPage(railId)
