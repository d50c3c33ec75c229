/*
 * Orders favorite channels newest first: swapping the arguments to compareValues reverses the
 * natural order of addedAt.
 */
package com.solrivia.app.data.favorites

import kotlin.comparisons.compareValues

/** Sorts by [FavoriteChannel.addedAt], newest first. */
internal class FavoriteChannelAddedAtDescending : Comparator<FavoriteChannel> {
  override fun compare(a: FavoriteChannel, b: FavoriteChannel): Int = compareValues(b.addedAt, a.addedAt)
}
