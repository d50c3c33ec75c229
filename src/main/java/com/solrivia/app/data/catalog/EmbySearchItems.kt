/*
 * Searches Emby and converts each item, dropping those that toContentItem maps to null.
 */
package com.solrivia.app.data.catalog

internal suspend fun SourcesRegistry.embySearchItems(q: String): List<ContentItem> =
    emby.searchItems(q, 0, 60).items.mapNotNull { embySource.toContentItem(it) }
