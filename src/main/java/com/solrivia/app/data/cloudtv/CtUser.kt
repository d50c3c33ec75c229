/*
 * Decodes recordings and storage, defaulting to an empty list and all-zero storage.
 */
package com.solrivia.app.data.cloudtv

import kotlinx.serialization.Serializable

@Serializable
data class CtUser(
    val recordings: List<CtRecording> = emptyList(),
    val storage: CtStorage = CtStorage(),
)
