package com.solrivia.app.data.catalog

import kotlinx.serialization.Serializable

/**
 * Serialized catalog entry: source, id and title are required when decoding, while every defaulted
 * field may be absent and falls back to its default.
 */
@Serializable
data class ContentItem(
    val source: SourceKind,
    val id: String,
    val title: String,
    val subtitle: String? = null,
    val imageUrl: String? = null,
    val progressPercent: Float? = null,
    val containerExt: String? = null,
    val durationMs: Long? = null,
    // last saved watch position (progress) in milliseconds; null if none
    val resumeMs: Long? = null,
    val payload: String? = null,
    val sourceAccountId: String? = null,
    // Emby server id of the item; null when not set.
    val embyServerId: String? = null,
    // epoch millis when added to favorites; 0 means "unknown / not applicable".
    val favoritedAt: Long = 0L,
    // the parent series' id for episode items; null when not set.
    val seriesId: String? = null,
)
