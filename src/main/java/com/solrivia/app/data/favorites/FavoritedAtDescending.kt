/*
 * Orders content items newest first: the arguments to compareValues are swapped so a later
 * favoritedAt sorts ahead.
 */
package com.solrivia.app.data.favorites

import com.solrivia.app.data.catalog.ContentItem

import kotlin.comparisons.compareValues

/** Sorts by [com.solrivia.app.data.catalog.ContentItem.favoritedAt], newest first. */
internal class FavoritedAtDescending : Comparator<ContentItem> {
  override fun compare(a: ContentItem, b: ContentItem): Int = compareValues(b.favoritedAt, a.favoritedAt)
}
