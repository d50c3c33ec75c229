package com.solrivia.app.data.live

import com.solrivia.app.core.TextSearch
import com.solrivia.app.data.xtream.XtLiveStream

/**
 * Pure, in-memory live-channel search (query → ranked matches).
 *
 * Matching uses the shared ranked-terms engine (TextSearch): every term of the query must match
 * the channel's search key, then results are ordered by [TextSearch.relevance].
 */
object LiveChannelSearch {
    /**
     * Filter [catalog] by the ranked-terms [query], ordered by relevance, capped at [limit].
     * Blank query or non-positive limit → empty.
     */
    fun filter(catalog: List<XtLiveStream>, query: String, limit: Int): List<XtLiveStream> =
        filter(ChannelSearchIndex.of(catalog), query, limit)

    /**
     * Filter a pre-built [index] (see [ChannelSearchIndex]): every term of the query must match
     * the channel's key, then results are ordered by [TextSearch.relevance]. Blank query or
     * non-positive limit → empty.
     *
     * [keep] gates each channel whose key already matched the terms, so it only runs on matches.
     */
    fun filter(index: ChannelSearchIndex, query: String, limit: Int, keep: (XtLiveStream) -> Boolean = { true }): List<XtLiveStream> {
        // The same lowercased query feeds both term matching and relevance.
        val q = query.trim().lowercase()
        val terms = TextSearch.terms(q)
        // A whitespace-only query gives no terms, so it returns empty.
        if (terms.isEmpty() || limit <= 0) return emptyList()
        // Matching runs before sorting, so keep only sees matches. sortedBy is stable and
        // ascending: lower relevance comes first, and ties keep index order. Every match is sorted
        // before take caps the list.
        return (0 until index.size).asSequence()
            .filter { TextSearch.matches(index.key(it), terms) && keep(index.channels[it]) }
            .sortedBy { TextSearch.relevance(index.key(it), q, terms) }
            .map { index.channels[it] }
            .take(limit)
            .toList()
    }
}
