/*
 * Replaces one account's series catalog: after the fence check it may swap the categories, then
 * deletes and reinserts every series with its list index, and finally writes a sync row with the
 * stored count.
 */
package com.solrivia.app.data.catalog.db

import com.solrivia.app.data.xtream.XtCategory
import com.solrivia.app.data.xtream.XtSeries

/** Writer block that replaces the series rows and sync state of one account. */
class SeriesIngestBlock(
    private val repository: XtreamCatalogRepository,
    private val accountKey: String,
    private val fence: XtreamCatalogRepository.Fence,
    private val categories: List<XtCategory>?,
    private val list: List<XtSeries>,
) {
    suspend operator fun invoke(): Boolean {
        // A failed fence check returns false before anything is deleted.
        if (!repository.mayWrite(accountKey, fence)) return false
        categories?.let { repository.replaceCategories(accountKey, "SERIES", it) }
        repository.dao.deleteSeries(accountKey)
        list.asSequence()
            .mapIndexed { i, s -> with(XtreamCatalogRepository) { s.toEntity(accountKey, i) } }
            .chunked(500).forEach { repository.dao.insertSeries(it) }
        val now = repository.now()
        val lk = categories?.let { now } ?: repository.prevCategoriesAt(accountKey, "SERIES")
        repository.dao.putSync(
            CatalogSyncEntity(accountKey, "SERIES", now, now, true, null, repository.dao.seriesCount(accountKey), lk)
        )
        return true
    }
}
