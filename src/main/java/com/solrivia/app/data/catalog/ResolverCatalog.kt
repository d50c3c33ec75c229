/*
 * Serializable wrapper that holds an optional ResolverLive entry.
 */
package com.solrivia.app.data.catalog

import kotlinx.serialization.Serializable

/**
 * The null default lets decoding succeed when the live key is absent.
 */
@Serializable
data class ResolverCatalog(
    val live: ResolverLive? = null,
)
