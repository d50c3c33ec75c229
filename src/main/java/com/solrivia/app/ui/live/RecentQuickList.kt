package com.solrivia.app.ui.live

import com.solrivia.app.data.xtream.XtLiveStream

/** The fullscreen Recent-channels quick-pick list — pure logic backing the screen surface. */
object RecentQuickList {

    /** Default row cap for the overlay panel. */
    const val MAX = 10

    /** The menu-row label for the list. */
    const val MENU_ROW = "Recent channels"

    /**
     * Rows for the overlay panel: recents minus the channel already playing and minus any
     * [blocked] channel, distinct by stream id, in list order. [max] is the row cap
     * (default [MAX]). [playingId] null (no live stream) excludes nothing.
     */
    fun rows(
        recent: List<XtLiveStream>,
        playingId: Int?,
        blocked: (XtLiveStream) -> Boolean,
        max: Int = MAX,
    ): List<XtLiveStream> =
        recent.asSequence()
            .filter { it.streamId != playingId && !blocked(it) }
            .distinctBy { it.streamId }
            .take(max.coerceAtLeast(0))
            .toList()

    /**
     * Label line: `name · now-airing`, or just the name when [airing] is null or blank.
     */
    fun label(channel: XtLiveStream, airing: String? = null): String {
        // A blank name falls back to the stream id, so the label is never empty.
        val name = channel.name.trim().ifEmpty { "Channel ${channel.streamId}" }
        // Null and whitespace-only airing both become empty, so neither adds a separator.
        val a = airing?.trim().orEmpty()
        // Example: name "News" with airing " Weather " gives "News · Weather".
        return if (a.isEmpty()) name else "$name · $a"
    }
}
