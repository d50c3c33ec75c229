package com.solrivia.app.data.emby

/** Watched-state filter applied to a library listing. */
enum class WatchedFilter {
    /** No filter. */
    ALL,

    /**
     * Each value other than ALL narrows the listing by watched state.
     */
    UNWATCHED,

    IN_PROGRESS,

    WATCHED,
}
