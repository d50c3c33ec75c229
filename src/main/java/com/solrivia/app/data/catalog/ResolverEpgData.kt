package com.solrivia.app.data.catalog

import com.solrivia.app.data.xtream.EpgProgram

/**
 * Guide programmes keyed by stream id, with the end of the fetched window
 * ([windowToSec]) and the time the data was taken ([atSec], 0 when unknown).
 */
data class ResolverEpgData(
    override val windowToSec: Long,
    val byStream: Map<Int, List<EpgProgram>>,
    override val atSec: Long = 0,
) : GuideMeta {

    /** Latest programme stop time across all streams, or 0 when there is none. */
    override val lastStopMs: Long by lazy {
        // A stream with no programmes counts as 0.
        byStream.values.maxOfOrNull { s -> s.maxOfOrNull { it.stopMs } ?: 0L } ?: 0L
    }

    /**
     * Streams whose programme lists are empty still make this false.
     */
    override val isEmpty: Boolean get() = byStream.isEmpty()
}
