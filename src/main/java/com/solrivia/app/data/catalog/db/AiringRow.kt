package com.solrivia.app.data.catalog.db

/** A programme on a stream: the stream id, its start time in seconds and its title. */
data class AiringRow(
    val streamId: Int,
    val startSec: Long,
    val title: String,
)
