/*
 * Passes the account, search terms, query and library hides straight to searchXtCatalog and
 * returns its items.
 */
package com.solrivia.app.data.catalog

import com.solrivia.app.data.accounts.XtreamAccount
import com.solrivia.app.data.parental.LibraryHides

internal suspend fun SourcesRegistry.xtSearchResult(
    acc: XtreamAccount,
    terms: List<String>,
    qLower: String,
    hides: LibraryHides,
): List<ContentItem> =
    searchXtCatalog(acc, terms, qLower, hides)
