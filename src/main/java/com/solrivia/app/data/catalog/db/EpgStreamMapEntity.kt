package com.solrivia.app.data.catalog.db

/**
 * Stream-azonosító ↔ EPG-csatornakulcs térkép; az EPG
 * [EpgProgramEntity.channelKey]-t köti a lejátszható streamhez.
 */
data class EpgStreamMapEntity(
    val copyId: Long,
    val streamId: Int,
    val channelKey: String,
)
