package com.solrivia.app.data.catalog.db

import com.solrivia.app.core.Outcome

/** Records the failure message of a pull for one kind. */
class PullFailureBlock(
    private val repository: XtreamCatalogRepository,
    private val accountKey: String,
    private val kind: String,
    private val outcome: Outcome<Unit>,
    private val fence: XtreamCatalogRepository.Fence,
) {
    suspend operator fun invoke() {
        // Only pass failed outcomes; any other Outcome fails this cast with ClassCastException.
        val raw = (outcome as Outcome.Err).message
        repository.recordFailure(accountKey, kind, raw, fence)
    }
}
