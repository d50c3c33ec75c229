/*
 * Turns an (index, item) key function into an index-only one by fetching the item at that index
 * first.
 */
package com.solrivia.app.ui.live

internal class IndexedItemKey(
    private val key: (index: Int, item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
