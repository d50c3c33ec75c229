package com.solrivia.app.data.catalog

import kotlinx.serialization.Serializable

/** A labelled row of content; [key] defaults to the title. */
@Serializable
data class ContentRow(
    val title: String,
    val items: List<ContentItem>,
    val key: String = title,
)
