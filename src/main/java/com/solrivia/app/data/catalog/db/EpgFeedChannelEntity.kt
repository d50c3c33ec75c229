package com.solrivia.app.data.catalog.db

/**
 * Egy EPG-forrás csatornája megjelenítési névvel; [ord] a sorrend.
 */
data class EpgFeedChannelEntity(
    val copyId: Long,
    val channelId: String,
    val displayName: String,
    val ord: Int,
)
