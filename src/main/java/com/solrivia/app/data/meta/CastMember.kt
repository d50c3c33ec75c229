package com.solrivia.app.data.meta

/**
 * A cast member in the metadata shape: [character] is "" when unknown, and [photoUrl] is a ready
 * headshot URL, or null when there is none.
 */
data class CastMember(
    val name: String,
    val character: String = "",
    val photoUrl: String? = null,
)
