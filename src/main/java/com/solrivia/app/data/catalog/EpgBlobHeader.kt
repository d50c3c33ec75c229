package com.solrivia.app.data.catalog

/**
 * Top-level metadata decoded from an EPG cache blob. [keys] counts every
 * `epg` sub-map entry seen, accepted or not — a running count the decoder
 * builds up as it streams.
 */
class EpgBlobHeader {
    /**
     * A value of 0 means the field was absent or null.
     */
    var at: Long = 0
    var keys: Int = 0
    var windowFrom: Long = 0
    var windowTo: Long = 0
}
