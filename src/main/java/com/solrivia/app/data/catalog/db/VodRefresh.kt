package com.solrivia.app.data.catalog.db

import com.solrivia.app.core.getOrNull
import com.solrivia.app.core.outcomeOf
import com.solrivia.app.data.accounts.XtreamAccount

/**
 * The VOD refresh: the categories first (a failed fetch only leaves them
 * null), then the list, ingested under the fence.
 */
private class VodRefresh(
    private val repository: XtreamCatalogRepository,
    private val account: XtreamAccount,
    private val fence: XtreamCatalogRepository.Fence,
) {
    suspend operator fun invoke(): Boolean {
        repository.signedIn(account.key)
        val categories = outcomeOf { repository.fetchVodCategories(account) }.getOrNull()
        // Repeated after the suspending category fetch, so the list fetch follows a fresh call.
        repository.signedIn(account.key)

        // fetchVod is not wrapped, so its failure leaves invoke and nothing is ingested.
        return repository.ingestVod(
            accountKey = account.key,
            list = repository.fetchVod(account),
            fence = fence,
            categories = categories,
        )
    }
}
