package com.solrivia.app.data.catalog.db

/**
 * One programme of a feed channel, as read by [GuideDao.feedAiring] and [GuideDao.feedRow].
 */
data class FeedRow(
    val channelKey: String,
    val startSec: Long,
    val stopSec: Long,
    val title: String,
    val description: String?,
)
