/*
 * Top-level guide response holding the channels; a missing channels key decodes as an empty list.
 */
package com.solrivia.app.data.cloudtv

import kotlinx.serialization.Serializable

@Serializable
data class CtEpgEnvelope(
    val channels: List<CtEpgChannel> = emptyList(),
)
