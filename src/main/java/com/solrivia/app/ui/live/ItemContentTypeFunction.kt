package com.solrivia.app.ui.live

internal class ItemContentTypeFunction(private val items: List<RecDisplay>) : (Int) -> Any? {
    // Rows have no content type.
    override fun invoke(idx: Int): Any? {
        // The element is still read, so an out-of-range idx throws here as well.
        items[idx]
        return null
    }
}
