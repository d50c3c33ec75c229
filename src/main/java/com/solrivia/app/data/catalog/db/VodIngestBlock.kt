/*
 * Replaces one account's VOD catalog in the same order: fence check, optional category swap,
 * delete, indexed reinsert, then a sync row counting what the table now holds.
 */
package com.solrivia.app.data.catalog.db

import com.solrivia.app.data.xtream.XtCategory
import com.solrivia.app.data.xtream.XtVodStream

/** Writer block that replaces the VOD rows and sync state of one account. */
class VodIngestBlock(
    private val repository: XtreamCatalogRepository,
    private val accountKey: String,
    private val fence: XtreamCatalogRepository.Fence,
    private val categories: List<XtCategory>?,
    private val list: List<XtVodStream>,
) {
    suspend operator fun invoke(): Boolean {
        if (!repository.mayWrite(accountKey, fence)) return false
        categories?.let { repository.replaceCategories(accountKey, "VOD", it) }
        repository.dao.deleteVod(accountKey)
        list.asSequence()
            .mapIndexed { i, s -> with(XtreamCatalogRepository) { s.toEntity(accountKey, i) } }
            .chunked(500).forEach { repository.dao.insertVod(it) }
        val now = repository.now()
        // When categories is null they were left untouched, so the last categories time comes from
        // the previous sync instead of being set to now.
        val lk = categories?.let { now } ?: repository.prevCategoriesAt(accountKey, "VOD")
        repository.dao.putSync(
            CatalogSyncEntity(accountKey, "VOD", now, now, true, null, repository.dao.vodCount(accountKey), lk)
        )
        return true
    }
}
