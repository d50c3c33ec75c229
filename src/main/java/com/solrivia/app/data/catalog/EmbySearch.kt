/*
 * Runs the Emby search and labels every hit with the subtitle Emby. If the search fails, it
 * records a prefixed error message and returns no items.
 */
package com.solrivia.app.data.catalog

import com.solrivia.app.core.Outcome
import com.solrivia.app.core.outcomeOf

internal suspend fun SourcesRegistry.embySearch(q: String, errors: MutableList<String>): List<ContentItem> =
    when (val r = outcomeOf { embySearchItems(q) }) {
        is Outcome.Ok -> r.value.map { it.copy(subtitle = "Emby") }
        is Outcome.Err -> {
            // The error list is shared by the parallel searches.
            synchronized(errors) { errors += "Emby: ${r.message}" }
            // A failed Emby search adds nothing instead of throwing.
            emptyList()
        }
    }
