/*
 * Deletes every stored feed whose key the supplied set lacks and returns those feeds; goneFeeds
 * runs this inside one transaction.
 */
package com.solrivia.app.data.catalog.db

internal suspend fun GuideRepository.goneFeedsInTransaction(
    feedKeys: suspend () -> Set<String>,
): List<EpgFeedEntity> {
    val referenced = feedKeys()
    val orphaned = dao.feeds().filter { it.feedKey !in referenced }
    for (feed in orphaned) dao.deleteFeed(feed.feedKey, feed.copyId)
    return orphaned
}
