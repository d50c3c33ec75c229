/*
 * Holds serializable extra EPG sources and string tags; fields absent from input decode as empty.
 */
package com.solrivia.app.data.epg

import kotlinx.serialization.Serializable

@Serializable
data class ExtraEpgConfig(
    val sources: List<ExtraEpgSource> = emptyList(),
    val tags: Map<String, String> = emptyMap()
) {
    val hasSources: Boolean get() = sources.isNotEmpty()
}
