package com.solrivia.app.data.catalog

/** a write target for decoded programmes. */
interface GuideSink {
    /**
     * startSec and stopSec are seconds, unlike GuideMeta's millisecond lastStopMs.
     */
    fun program(channelKey: String, startSec: Long, stopSec: Long, title: String, description: String)
}
