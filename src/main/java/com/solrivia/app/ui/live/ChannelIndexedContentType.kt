/*
 * Gives every channel index a null content type; reading items[p1] throws for indexes outside the
 * list.
 */
package com.solrivia.app.ui.live

import com.solrivia.app.data.xtream.XtLiveStream

internal class ChannelIndexedContentType(
    private val items: List<XtLiveStream>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        items[p1]
        return null
    }
}
