/*
 * Chooses which category fetch to call from the kind string: only an exact, case-sensitive "VOD"
 * uses the VOD fetch, and any other value, even "vod", gets the series fetch.
 */
package com.solrivia.app.data.catalog.db

import com.solrivia.app.data.accounts.XtreamAccount
import com.solrivia.app.data.xtream.XtCategory

private class FetchCategories(
    private val kind: String,
    private val repository: XtreamCatalogRepository,
    private val account: XtreamAccount
) {
    suspend fun run(): List<XtCategory> =
        if (kind == "VOD") {
            repository.fetchVodCategories(account)
        } else {
            repository.fetchSeriesCategories(account)
        }
}
