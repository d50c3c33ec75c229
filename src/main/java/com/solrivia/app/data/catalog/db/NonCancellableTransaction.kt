package com.solrivia.app.data.catalog.db

import com.solrivia.app.data.accounts.XtreamAccount
import com.solrivia.app.data.xtream.XtCategory

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/** Runs the category transaction under NonCancellable so it completes even if the caller is cancelled. */
private class NonCancellableTransaction(
    private val repository: XtreamCatalogRepository,
    private val account: XtreamAccount,
    private val fence: XtreamCatalogRepository.Fence,
    private val kind: String,
    private val fetched: List<XtCategory>
) {
    /**
     * Cancelling the caller cannot stop the write halfway, but the fence check inside still
     * decides whether anything is written.
     */
    suspend fun run() = withContext(NonCancellable) {
        DatabaseTransaction(repository, account, fence, kind, fetched).run()
    }
}
