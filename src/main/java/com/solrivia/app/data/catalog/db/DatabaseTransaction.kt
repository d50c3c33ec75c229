/*
 * Runs the fenced category replacement inside Room's withTransaction, so the fence check, the
 * category write and the sync-row update commit together or not at all.
 */
package com.solrivia.app.data.catalog.db

import androidx.room.withTransaction

import com.solrivia.app.data.accounts.XtreamAccount
import com.solrivia.app.data.xtream.XtCategory

/** Wraps the category write in a Room transaction. */
internal class DatabaseTransaction(
    private val repository: XtreamCatalogRepository,
    private val account: XtreamAccount,
    private val fence: XtreamCatalogRepository.Fence,
    private val kind: String,
    private val fetched: List<XtCategory>
) {
    suspend fun run() = repository.db.withTransaction {
        ReplaceCategoriesTransaction(repository, account, fence, kind, fetched).run()
    }
}
