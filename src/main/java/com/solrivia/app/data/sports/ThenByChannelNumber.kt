/*
 * Wraps another comparator and breaks its ties by ascending channel number.
 */
package com.solrivia.app.data.sports

import java.util.Comparator

internal class ThenByChannelNumber(
    private val upstream: Comparator<SportsChannelMatcher.Indexed>,
) : Comparator<SportsChannelMatcher.Indexed> {
    override fun compare(
        a: SportsChannelMatcher.Indexed,
        b: SportsChannelMatcher.Indexed,
    ): Int {
        val primary = upstream.compare(a, b)
        // The channel number is compared only when upstream returns zero; two entries tied
        // upstream with nums 7 and 3 put 3 first.
        return if (primary != 0) primary else compareValues(a.channel.num, b.channel.num)
    }
}
