/*
 * Bundles live categories and streams into one serializable catalogue value.
 */
package com.solrivia.app.data.catalog

import com.solrivia.app.data.xtream.XtCategory
import com.solrivia.app.data.xtream.XtLiveStream
import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when either list is missing from the input.
 */
@Serializable
data class ResolverLive(
    val categories: List<XtCategory> = emptyList(),
    val streams: List<XtLiveStream> = emptyList(),
)
