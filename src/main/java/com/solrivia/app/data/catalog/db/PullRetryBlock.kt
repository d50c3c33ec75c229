package com.solrivia.app.data.catalog.db

/** Runs fetchAndIngest and throws CatalogResetException when it returns false. */
class PullRetryBlock(private val fetchAndIngest: suspend () -> Boolean) {
    suspend operator fun invoke() {
        // A false return surfaces as CatalogResetException to the caller.
        if (!fetchAndIngest()) throw XtreamCatalogRepository.CatalogResetException()
    }
}
