/*
 * Turns an (index, day) key function into an index-only one using items.
 */
package com.solrivia.app.ui.live

internal class DayIndexedKey(
    private val key: (Int, Any) -> Any,
    private val items: List<CatchupDay>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        return key.invoke(p1, items[p1])
    }
}
