package com.solrivia.app.data.provider

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Every field has a default, so a response missing any key still decodes.
 */
@Serializable
data class PairResponse(
    val name: String = "",
    val portalId: String = "",
    val xtream: PairXtream? = null,
    val xtreams: List<PairXtream> = emptyList(),
    val emby: PairEmby? = null,
    val cloudtvs: List<PairCloudTv> = emptyList(),
    val sync: JsonElement? = null,
    val branding: JsonElement? = null,
    val refreshToken: String = "",
) {
    /** All Xtream entries (the `xtreams` list plus the single `xtream`),
     *  de-duplicated by server|username and with blank servers dropped. */
    fun allXtreams(): List<PairXtream> {
        // The list comes before the single `xtream`, so when both share a server|username key, the
        // list's entry is kept.
        return (xtreams + listOfNotNull(xtream))
            .filter { it.server.isNotBlank() }
            .distinctBy { "${it.server}|${it.username}" }
    }
}
