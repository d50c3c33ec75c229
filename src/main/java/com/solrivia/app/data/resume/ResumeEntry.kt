/*
 * Serializable resume record that ResumeStore stores as a JSON list, sorted newest-first by
 * updatedAt and capped.
 */
package com.solrivia.app.data.resume

import kotlinx.serialization.Serializable

/**
 * Defaults let JSON without these fields still decode.
 */
@Serializable
data class ResumeEntry(
    val key: String,
    val title: String,
    val url: String = "",
    val containerExt: String = "",
    val imageUrl: String? = null,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val updatedAt: Long = 0L,
)
