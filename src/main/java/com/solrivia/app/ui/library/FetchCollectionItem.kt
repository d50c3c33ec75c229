/*
 * Loads refId's Emby item; throws IllegalStateException when refId is null.
 */
package com.solrivia.app.ui.library

import com.solrivia.app.data.emby.EmbyItem

private suspend fun LibraryViewModel.fetchCollectionItem(): EmbyItem =
    graph.emby.item(refId ?: error("Missing collection id"))
