/*
 * Returns a null content type for every day index in items.
 */
package com.solrivia.app.ui.live

internal class DayIndexedContentType(
    private val items: List<CatchupDay>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        items[p1]
        return null
    }
}
