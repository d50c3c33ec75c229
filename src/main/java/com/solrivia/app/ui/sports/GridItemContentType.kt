package com.solrivia.app.ui.sports

/**
 * Always returns null, so every grid item shares one content type.
 */
class GridItemContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    // No content type is used; the item is still read for the index check.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
