package com.solrivia.app.data.catalog.db

/** Minimal per-channel key projection. */
data class LiveChannelKey(
    val streamId: Int,
    val name: String,
    val epgChannelId: String,
)
