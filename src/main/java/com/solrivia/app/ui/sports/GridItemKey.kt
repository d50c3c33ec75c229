/*
 * Adapts a key function of index and item into an index-only key lookup over items.
 */
package com.solrivia.app.ui.sports

class GridItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
