package com.solrivia.app.data.xtream

/** One programme slot on a channel's timeline. */
data class EpgProgram(
    val title: String,
    val description: String,
    val startMs: Long,
    val stopMs: Long,
)
