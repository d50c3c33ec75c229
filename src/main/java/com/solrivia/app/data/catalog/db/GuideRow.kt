package com.solrivia.app.data.catalog.db

/** One programme of a stream's guide. */
data class GuideRow(
    val streamId: Int,
    val startSec: Long,
    val stopSec: Long,
    val title: String,
    val description: String?,
)
