package com.solrivia.app.data.catalog

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding, but rows and errors are required; complete
 * defaults to true.
 */
@Serializable
data class HomeContent(
    val rows: List<ContentRow>,
    val errors: List<String>,
    // Per-category Xtream sections, each shown as its own row.
    val xtreamSections: List<XtreamSection> = emptyList(),
    // CloudTV groups, each shown as its own row.
    val cloudTvSections: List<CloudTvSection> = emptyList(),
    val hasEmby: Boolean = false,
    // Emby server libraries, one row each.
    val embyLibraries: List<EmbyLibrary> = emptyList(),
    // Whether all sections have finished loading.
    val complete: Boolean = true,
)
