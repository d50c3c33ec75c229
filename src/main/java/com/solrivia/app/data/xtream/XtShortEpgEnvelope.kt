/*
 * Wraps the listings under the epg_listings key; a missing key gives an empty list.
 */
package com.solrivia.app.data.xtream

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class XtShortEpgEnvelope(
    @SerialName("epg_listings") val listings: List<XtEpgListing> = emptyList(),
)
