package com.solrivia.app.data.meta

import kotlinx.serialization.Serializable

/** A cast member. [profilePath] is a TMDB image path or null. */
@Serializable
data class TmdbCast(val name: String = "", val character: String? = null, val profilePath: String? = null)
