package com.solrivia.app.playback

import com.solrivia.app.data.emby.EmbyEmbeddedSubtitle
import com.solrivia.app.data.emby.EmbySession

/**
 * Emby subtitles embedded in the stream. The server extracts one on request; the file is then
 * attached to the player as a sidecar under [sidecarId], so the engine's own subtitle list shows
 * it once attached and the picker offers only the ones still to fetch.
 */
internal object EmbeddedSubtitles {
    /**
     * A subtitle pick waiting for a load: the item [index], the [sidecarId] to select, and whether
     * playback was [paused] when the pick was made (it pauses again once ready).
     */
    data class Pick(val index: Int, val sidecarId: String, val paused: Boolean)

    /** The sidecar id of the embedded track with stream index [streamIndex]. */
    fun sidecarId(streamIndex: Int): String = "emby-embedded-$streamIndex"

    /**
     * The session's embedded tracks not yet attached to the item at [index]. [attached] holds the
     * item index the attached stream indices belong to; for another item nothing counts as
     * attached.
     */
    fun pending(
        session: EmbySession?,
        attached: Pair<Int, Set<Int>>,
        index: Int,
    ): List<EmbyEmbeddedSubtitle> {
        val done = if (attached.first == index) attached.second else emptySet()
        return session?.embeddedSubtitles.orEmpty().filter { it.index !in done }
    }

    /**
     * The picker's subtitle rows: the player's own tracks, then the Emby tracks still to fetch,
     * then, while a fetch runs, a row that cancels it.
     */
    fun pickerRows(
        playerRows: List<TrackOption>,
        embyRows: List<TrackOption>,
        loading: Boolean,
        onCancel: () -> Unit,
    ): List<TrackOption> =
        playerRows + embyRows + if (loading) listOf(TrackOption("Cancel subtitle loading", false, onCancel)) else emptyList()
}
