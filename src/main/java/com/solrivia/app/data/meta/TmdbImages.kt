package com.solrivia.app.data.meta

/** Resolves a TMDB image path (leading "/") to a full https URL. Any
 *  other value (or an out-of-spec path) returns null. */
object TmdbImages {
    private const val BASE = "https://image.tmdb.org/t/p/"
    /**
     * One name segment with no dots or slashes, so a path cannot add folders, a query or a host.
     */
    private val PATH_RE = Regex("^/[A-Za-z0-9_-]{1,100}\\.(jpg|jpeg|png|svg|webp)$")
    fun poster(path: String?): String? = url("w780", path)
    fun backdrop(path: String?): String? = url("w1280", path)
    fun profile(path: String?): String? = url("w185", path)
    private fun url(size: String, path: String?): String? =
        path?.takeIf { PATH_RE.matches(it) }?.let { "$BASE$size$it" }
    const val ATTRIBUTION = "This product uses the TMDB API but is not endorsed or certified by TMDB."
}
