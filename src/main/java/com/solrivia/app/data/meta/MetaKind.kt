package com.solrivia.app.data.meta

/** What a metadata lookup is for; [path] is the resolver's `/meta/{path}` segment and TMDB's. */
enum class MetaKind(val path: String) {
    MOVIE("movie"),
    TV("tv"),
}
