package com.solrivia.app.ui.details

/**
 * A cast member shared across Xtream (TMDB) and Emby. [imageUrl] is a ready headshot URL, or null
 * when there is none.
 */
data class CastMember(
    val name: String,
    val role: String? = null,
    val imageUrl: String? = null,
)
