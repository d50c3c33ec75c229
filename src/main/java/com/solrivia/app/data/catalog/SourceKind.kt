/*
 * Seven source kinds, under two name prefixes; kotlinx serialization encodes each by its constant
 * name.
 */
package com.solrivia.app.data.catalog

import kotlinx.serialization.Serializable

@Serializable
enum class SourceKind {
    XTREAM_LIVE,
    XTREAM_VOD,
    XTREAM_SERIES,
    EMBY_MOVIE,
    EMBY_EPISODE,
    EMBY_SERIES,
    EMBY_COLLECTION,
}
