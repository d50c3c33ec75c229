package com.solrivia.app.data.catalog

/**
 * One configurable content source (Emby, or an Xtream IPTV account).
 */
interface MediaSource {
    /** True only when the source is set up and can be used. */
    val configured: suspend () -> Boolean

    /** Playback coordinates for a single [item]. */
    suspend fun playback(item: ContentItem): PlaybackItem?

    /** The rows this source contributes to Home. */
    suspend fun rows(): List<ContentRow>
}
