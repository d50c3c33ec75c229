package com.solrivia.app.data.catalog.db

import androidx.room.withTransaction

/**
 * Deletes, in one transaction, every feed whose key is not in the set [feedKeys] supplies.
 * The returned feeds are the ones deleted.
 */
internal suspend fun GuideRepository.goneFeeds(
    feedKeys: suspend () -> Set<String>,
): List<EpgFeedEntity> = db.withTransaction { goneFeedsInTransaction(feedKeys) }
