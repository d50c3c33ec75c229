package com.solrivia.app.ui.live

import com.solrivia.app.data.xtream.XtLiveStream

/**
 * Remembers the previously tuned channel for the "jump back to the last
 * channel" key.
 *
 * Only a *change* of channel counts as a tune: re-tuning the same channel
 * must not wipe a real "previous channel".
 */
class ChannelRecall {
    /** The most-recently tuned channel. */
    private var current: XtLiveStream? = null

    /** The channel tuned before [current] — null until the viewer has
     *  actually switched at least once. */
    var previous: XtLiveStream? = null
        private set

    /** Record a tune. A different channel shifts the old one to [previous];
     *  re-tuning the same channel leaves the previous channel untouched. */
    fun onTune(channel: XtLiveStream) {
        val cur = current
        // Channels are compared by streamId, so a new object for the same channel still counts as
        // a re-tune. The very first tune only sets current.
        if (cur != null && cur.streamId != channel.streamId) previous = cur
        // Always updated, even on a re-tune, so current holds the latest object.
        current = channel
    }
}
