/*
 * Adapts an (index, row) key function into an index-only lookup over items.
 */
package com.solrivia.app.ui.recordings

internal class DvrItemKeyFunction(
    private val key: (Int, DvrRow) -> Any,
    private val items: List<DvrRow>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
