/*
 * Serializable extra EPG state with source entries, nested tag maps and two string sets, each
 * defaulting to empty.
 */
package com.solrivia.app.data.epg

import kotlinx.serialization.Serializable

@Serializable
data class ExtraEpgData(
    val sources: List<ExtraEpgSourceEntry> = emptyList(),
    val tags: Map<String, Map<String, String>> = emptyMap(),
    val portalSync: Set<String> = emptySet(),
    val portalOffered: Set<String> = emptySet()
)
