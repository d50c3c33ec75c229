/*
 * Replaces an account's categories of one kind and stamps that kind's sync row, but only if the
 * fence still permits writing.
 */
package com.solrivia.app.data.catalog.db

import com.solrivia.app.data.accounts.XtreamAccount
import com.solrivia.app.data.xtream.XtCategory

/** Runs inside a Room transaction: re-checks the write fence and persists the batch. */
internal class ReplaceCategoriesTransaction(
    private val repository: XtreamCatalogRepository,
    private val account: XtreamAccount,
    private val fence: XtreamCatalogRepository.Fence,
    private val kind: String,
    private val fetched: List<XtCategory>
) {
    suspend fun run() {
        // A rejected fence returns before any write, so nothing changes.
        if (!repository.mayWrite(account.key, fence)) return
        repository.replaceCategories(account.key, kind, fetched)
        val existing = repository.dao.syncRows(account.key).firstOrNull { it.kind == kind }
        val now = repository.now()
        // Without an existing row for this kind, a new one gets zeroed fetch fields and ok false,
        // and only categoriesAt carries this run's time.
        repository.dao.putSync(
            existing?.copy(categoriesAt = now)
                ?: CatalogSyncEntity(
                    accountKey = account.key, kind = kind, fetchedAt = 0L, itemCount = 0,
                    categoriesAt = now, ok = false, errorMsg = null, lastAttemptAt = 0L
                )
        )
    }
}
