/*
 * Orders indexed matches by quality, highest first, by passing b before a to compareValues.
 */
package com.solrivia.app.data.sports

import java.util.Comparator

internal class QualityDescending : Comparator<SportsChannelMatcher.Indexed> {
    override fun compare(
        a: SportsChannelMatcher.Indexed,
        b: SportsChannelMatcher.Indexed,
    ): Int = compareValues(b.quality, a.quality)
}
