/*
 * Publishes a staged copy as the stored feed row for its key. One Room transaction checks that the
 * staging is still current and writable, then writes the row and reads the new version. A rejected
 * check or a thrown exception discards the staging. After a commit, the copy that was replaced is
 * dropped.
 */
package com.solrivia.app.data.catalog.db

import androidx.room.withTransaction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class FeedPublish(
    private val staging: GuideRepository.Staging,
    private val fetchedAt: Long,
    private val summary: GuideRepository.Summary,
    private val repository: GuideRepository,
    private val mayWrite: suspend () -> Boolean,
) {
    suspend fun publish(): EpgFeedEntity? {
        check(!staging.closed) { "staging closed" }
        val feedKey = checkNotNull(staging.feedKey) { "not a feed copy" }
        val feed = EpgFeedEntity(
            feedKey = feedKey,
            copyId = staging.copyId,
            fetchedAt = fetchedAt,
            windowToSec = summary.lastStopSec,
            programCount = summary.count,
            channelCount = staging.channelCount,
        )
        // Stays -1 unless the transaction writes the new row.
        var version = -1L
        val toDrop = try {
            repository.db.withTransaction {
                if (!repository.stillCurrent(staging.accountKey, staging.fence)) return@withTransaction null
                if (!mayWrite()) return@withTransaction null
                // 0 stands for no earlier feed row for this key.
                val previous = repository.dao.feed(feedKey)?.copyId ?: 0L
                repository.dao.putFeed(feed)
                repository.feedChanged(feedKey)
                version = repository.feedVersion(feedKey)
                previous
            }
        } catch (e: Exception) {
            withContext(Dispatchers.IO) { staging.discard() }
            throw e
        }
        // Null means the fence or mayWrite check rejected the publish.
        if (toDrop == null) {
            withContext(Dispatchers.IO) { staging.discard() }
            return null
        }
        // Marks the staging closed so a repeat publish fails the check at the start.
        staging.closed = true
        repository.staging.remove(staging.copyId)
        staging.publishedVersion = version
        // Skips the drop when there was no earlier copy or the feed already pointed at this copy;
        // drop failures are ignored.
        if (toDrop != 0L && toDrop != staging.copyId) {
            withContext(Dispatchers.IO) {
                runCatching { repository.dropCopyBlocking(toDrop) }
            }
        }
        return feed
    }
}
