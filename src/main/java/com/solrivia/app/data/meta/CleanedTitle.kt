package com.solrivia.app.data.meta

/** A raw IPTV name cleaned by [TitleCleaner]: the searchable title and the release year, if any. */
data class CleanedTitle(
    val title: String,
    val year: Int?,
)
