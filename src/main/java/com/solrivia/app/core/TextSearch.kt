package com.solrivia.app.core

/**
 * The shared ranked-terms search: a query is split into whitespace-separated terms, a text
 * matches when it contains every term, and [relevance] ranks matches the way the channel search
 * SQL does (LiveChannelDao.searchQuery).
 */
object TextSearch {
    private val SPACES = Regex("\\s+")

    /** The terms of an already lowercased query; a blank query has none. */
    fun terms(query: String): List<String> = query.trim().split(SPACES).filter { it.isNotEmpty() }

    /** True when [key] contains every one of [terms] (literally, no wildcards). */
    fun matches(key: String, terms: List<String>): Boolean = terms.all { key.contains(it) }

    /**
     * Lower sorts first: 0 when [text] is the whole query, 1 when it starts with it, 2 when it
     * contains it, 3 when only the separate terms matched.
     */
    fun relevance(text: String, query: String, terms: List<String>): Int = when {
        text == query -> 0
        text.startsWith(query) -> 1
        text.contains(query) -> 2
        else -> 3
    }
}
