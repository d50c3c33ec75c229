package com.solrivia.app.data.favorites

import kotlinx.serialization.Serializable

/**
 * A live TV channel that the user has marked as a favorite.
 *
 * @param accountKey the account this favorite belongs to.
 * @param streamId stream ID of the channel.
 * @param name channel display name at the time of add.
 * @param logo stream-icon URL at the time of add.
 * @param num user-visible channel number.
 * @param categoryId category of the channel.
 * @param addedAt time when the channel was favorited.
 * @param rank explicit sort position.
 */
@Serializable
data class FavoriteChannel(
    val accountKey: String,
    val streamId: Int,
    val name: String,
    val logo: String = "",
    val num: Int = 0,
    val tvArchive: Int = 0,
    val categoryId: String = "",
    val addedAt: Long = 0L,
    val rank: Int = 0,
)
