/*
 * Supplies lazy-list keys by passing each index and its entry to key.
 */
package com.solrivia.app.ui.live

internal class ItemKeyFunction(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<RecDisplay>,
) : (Int) -> Any { override fun invoke(idx: Int) = key(idx, items[idx]) }
