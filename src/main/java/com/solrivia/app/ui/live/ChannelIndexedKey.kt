/*
 * Turns an (index, channel) key function into an index-only key by looking up items.
 */
package com.solrivia.app.ui.live

import com.solrivia.app.data.xtream.XtLiveStream

internal class ChannelIndexedKey(
    private val key: (Int, Any) -> Any,
    private val items: List<XtLiveStream>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        return key.invoke(p1, items[p1])
    }
}
