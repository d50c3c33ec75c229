package com.solrivia.app.data.favorites

import kotlin.comparisons.compareValues

/** Sorts tombstone entries by their timestamp value, newest first. */
internal class TombsDescending : Comparator<Map.Entry<*, Long>> {
  /**
   * Keys are ignored; only the Long timestamp is compared, with arguments swapped.
   */
  override fun compare(a: Map.Entry<*, Long>, b: Map.Entry<*, Long>): Int = compareValues(b.value, a.value)
}
