package com.solrivia.app.data.live

import com.solrivia.app.data.xtream.XtLiveStream

/**
 * Channel list paired with a parallel [keys] array of their names lowercased once, so searching
 * does not need to lowercase every name again.
 */
class ChannelSearchIndex private constructor(
    val channels: List<XtLiveStream>,
    private val keys: Array<String>,
) {
    val size: Int get() = keys.size
    /**
     * Index i here matches channels[i].
     */
    fun key(i: Int) = keys[i]

    companion object {
        val EMPTY = ChannelSearchIndex(emptyList(), emptyArray())

        /**
         * lowercase() uses the root locale, so keys don't vary with device language.
         */
        fun of(channels: List<XtLiveStream>) =
            ChannelSearchIndex(channels, Array(channels.size) { channels[it].name.lowercase() })
    }
}
