package com.solrivia.app.data.meta

/** A channel or VOD name cleaned by [TitleCleaner]: the searchable [title] and the release [year], if one was found. */
data class CleanedTitle(
    val title: String,
    val year: Int?,
)
