package com.solrivia.app.data.categories

/**
 * Which catalog category manager a selection belongs to. Part of the storage key because a
 * provider's Movies and Series category ids are independent namespaces.
 */
object CategoryKind {
    /**
     * These strings form part of stored keys, so renaming one unmatches saved entries.
     */
    const val LIVE = "live"
    const val SERIES = "series"
    const val VOD = "vod"
}
