package com.solrivia.app.data.catalog

import com.solrivia.app.core.TextSearch
import kotlin.comparisons.compareBy

/**
 * Lower relevance values sort first; the stable sort keeps merge order for identical titles.
 */
internal fun rankedResults(merged: List<ContentItem>, qLower: String, terms: List<String>): List<ContentItem> =
    // Rank after merging every source: relevance first, alphabetical within a tier.
    merged.sortedWith(
        compareBy(
            { TextSearch.relevance(it.title.lowercase(), qLower, terms) },
            { it.title.lowercase() },
        ),
    )
