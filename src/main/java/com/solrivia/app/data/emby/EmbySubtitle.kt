package com.solrivia.app.data.emby

/**
 * An external subtitle.
 */
data class EmbySubtitle(
    val url: String,
    val language: String?,
    val label: String,
    val format: String,
)
