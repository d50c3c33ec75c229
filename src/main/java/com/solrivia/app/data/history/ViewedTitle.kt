package com.solrivia.app.data.history

import kotlinx.serialization.Serializable

/**
 * One entry in the "recently viewed" list - a movie or an episode.
 */
@Serializable
data class ViewedTitle(
    /** Key of the account this title was viewed from - the user can have multiple accounts. */
    val accountKey: String,
    /** "vod" for a movie, "ep" for an episode. */
    val kind: String,
    /** The kind-local stream id. */
    val streamId: Int,
    /** Parent series id when [kind] = "ep" and it is known; null otherwise. */
    val seriesId: Int? = null,
    val title: String,
    val imageUrl: String? = null,
    val containerExt: String = "",
    /** Time the title was viewed, as passed by the caller. */
    val viewedAt: Long = 0L,
    /** Watched episode ids; empty by default. */
    val episodeIds: List<Int> = emptyList(),
)
