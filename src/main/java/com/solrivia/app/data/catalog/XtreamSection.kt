package com.solrivia.app.data.catalog

import kotlinx.serialization.Serializable

/**
 * An Xtream account's entry in the Live/VOD/Series sections.
 *
 * The flags tell which of those sections the account has content for.
 */
@Serializable
data class XtreamSection(
    val accountKey: String,
    val displayName: String,
    val hasLive: Boolean,
    val hasVod: Boolean,
    val hasSeries: Boolean,
    /** True when the account also offers TV catchup/archive. */
    val hasCatchup: Boolean = false,
)
