/*
 * Reads the row at i, so a bad index throws, then returns null.
 */
package com.solrivia.app.ui.recordings

internal class DvrItemContentType(
    private val items: List<DvrRow>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
