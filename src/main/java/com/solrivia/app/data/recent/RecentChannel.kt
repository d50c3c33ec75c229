package com.solrivia.app.data.recent

import kotlinx.serialization.Serializable

/**
 * One recently watched channel of an account. [num] keeps the channel number.
 */
@Serializable
data class RecentChannel(
    val accountKey: String,
    val streamId: Int,
    val name: String,
    val logo: String = "",
    val num: Int = 0,
    val tvArchive: Int = 0,
    val categoryId: String = "",
    val lastWatchedAt: Long = 0L,
)
