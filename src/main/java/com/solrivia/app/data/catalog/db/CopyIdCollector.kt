/*
 * Bumps the all-feeds version, reads both copy id lists before deleting sync and feed rows, and
 * returns those ids.
 */
package com.solrivia.app.data.catalog.db

private class CopyIdCollector(
    private val repository: GuideRepository,
) {
    suspend operator fun invoke(): List<Long> {
        repository.allFeedsVersion.incrementAndGet()
        val ids = repository.dao.allCopies() + repository.dao.allFeedCopies()
        repository.dao.deleteAllSync()
        repository.dao.deleteAllFeeds()
        return ids
    }
}
