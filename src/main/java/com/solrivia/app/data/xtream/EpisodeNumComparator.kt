/*
 * Orders episodes by ascending episodeNum, compared with compareValues.
 */
package com.solrivia.app.data.xtream

private class EpisodeNumComparator : Comparator<XtEpisode> {
    override fun compare(o1: XtEpisode, o2: XtEpisode): Int =
        compareValues(o1.episodeNum, o2.episodeNum)
}
