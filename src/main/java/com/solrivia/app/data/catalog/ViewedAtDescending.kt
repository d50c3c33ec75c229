/*
 * Sorts viewed titles newest first by comparing b's viewedAt with a's.
 */
package com.solrivia.app.data.catalog

import com.solrivia.app.data.history.ViewedTitle

/** newest watch first. */
internal class ViewedAtDescending<T> : Comparator<ViewedTitle> {
    override fun compare(a: ViewedTitle, b: ViewedTitle): Int = compareValues(b.viewedAt, a.viewedAt)
}
