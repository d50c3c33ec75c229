/*
 * Runs one video search across the current Emby account and every Xtream account, then merges the
 * results. Each source gets its own async job in the caller's scope, and all jobs append failures
 * to one shared warnings list. The caller waits for every job before ranking the merged list on
 * the default dispatcher and returning it with a copy of the warnings.
 */
package com.solrivia.app.data.catalog

import com.solrivia.app.core.Outcome
import com.solrivia.app.core.TextSearch
import com.solrivia.app.core.outcomeOf
import com.solrivia.app.data.catalog.db.XtreamCatalogRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/**
 * Searches the Emby library and the catalog of each Xtream account in parallel.
 * Per-source failures are collected as warnings next to the ranked results.
 */
internal suspend fun SourcesRegistry.searchVodBody(
    scope: CoroutineScope,
    query: String,
    retryFailed: Boolean,
): SourcesRegistry.SearchResults {
    val q = query.trim()
    // A query shorter than two characters after trimming returns no results and no warnings, and
    // no source is contacted; for example, " a " becomes "a".
    if (q.length < 2) return SourcesRegistry.SearchResults(emptyList(), emptyList())
    val needle = q.lowercase()
    val terms = TextSearch.terms(needle)
    val warnings = mutableListOf<String>()

    // Emby gets the trimmed query in its original case, while the Xtream searches use the
    // lowercased needle and its terms.
    val embyDeferred = accounts.currentEmby()?.let { scope.async { embySearch(q, warnings) } }
    // Hides are read once and shared by all the Xtream jobs.
    val libraryHides = hides()
    val xtDeferreds = accounts.currentXtreamAccounts().map { source ->
        scope.async {
            // Load the account's catalog first; if that fails the account contributes nothing.
            val status: XtreamCatalogRepository.Status = when (val catalog = outcomeOf { xtCatalogStatus(source, retryFailed) }) {
                is Outcome.Ok -> catalog.value
                is Outcome.Err -> {
                    // The jobs may run at the same time, so every write to warnings holds its
                    // lock.
                    synchronized(warnings) { warnings.add("TV ${source.displayName}: ${catalog.message}") }
                    return@async emptyList<ContentItem>()
                }
            }
            // An incomplete catalog is still searched, and its error message is only reported as a
            // warning.
            if (!status.complete) {
                status.errorMsg?.let { msg ->
                    synchronized(warnings) { warnings.add("TV ${source.displayName}: $msg") }
                }
            }
            when (val found = outcomeOf { xtSearchResult(source, terms, needle, libraryHides) }) {
                is Outcome.Ok -> found.value
                is Outcome.Err -> {
                    synchronized(warnings) { warnings.add("TV ${source.displayName}: ${found.message}") }
                    emptyList()
                }
            }
        }
    }
    val results = buildList {
        embyDeferred?.await()?.let(::addAll)
        // The results are merged with Emby's first, then each account's in listing order, before
        // ranking.
        xtDeferreds.forEach { addAll(it.await()) }
    }
    val ranked = withContext(Dispatchers.Default) { rankedResults(results, needle, terms) }
    return SourcesRegistry.SearchResults(ranked, warnings.toList())
}
