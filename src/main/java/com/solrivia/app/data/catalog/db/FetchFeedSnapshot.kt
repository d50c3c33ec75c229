package com.solrivia.app.data.catalog.db

/** One feed row together with the feed's current version. */
internal suspend fun GuideRepository.fetchFeedSnapshot(feedKey: String): Pair<EpgFeedEntity?, Long> =
    dao.feed(feedKey) to feedVersion(feedKey)
