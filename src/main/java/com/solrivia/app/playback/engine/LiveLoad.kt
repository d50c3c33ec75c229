package com.solrivia.app.playback.engine

import okhttp3.OkHttpClient

/**
 * One live channel load: the stream URL and the HTTP settings the active engine
 * opens it with.
 */
data class LiveLoad(
    val url: String,
    val hlsHint: Boolean,
    val startAtMs: Long?,
    val http: OkHttpClient,
    val userAgent: String,
)
