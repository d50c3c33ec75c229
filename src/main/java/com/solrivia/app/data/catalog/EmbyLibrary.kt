package com.solrivia.app.data.catalog

import kotlinx.serialization.Serializable

/**
 * An Emby library.
 *
 * [collectionType] may be null.
 */
@Serializable
data class EmbyLibrary(
    val id: String,
    val name: String,
    val collectionType: String?,
)
