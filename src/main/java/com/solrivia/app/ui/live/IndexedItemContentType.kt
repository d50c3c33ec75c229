/*
 * Maps each list index to a null content type.
 */
package com.solrivia.app.ui.live

internal class IndexedItemContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The lookup still throws for an index outside the list.
        @Suppress("UNUSED_EXPRESSION")
        items[index]
        return null
    }
}
