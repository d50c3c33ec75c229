/*
 * Turns an (index, item) key function into an index-only one via items.
 */
package com.solrivia.app.ui.live

internal class CatchupIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        return key.invoke(p1, items[p1])
    }
}
