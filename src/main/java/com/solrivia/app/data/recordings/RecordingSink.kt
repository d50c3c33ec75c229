/*
 * A closable sequential sink for recording bytes, whose position reports where the next write
 * lands.
 */
package com.solrivia.app.data.recordings

import java.io.Closeable
import java.io.IOException

interface RecordingSink : Closeable {
    /** Next sequential write offset. */
    val position: Long

    @Throws(IOException::class)
    fun write(buf: ByteArray, off: Int, len: Int)

    @Throws(IOException::class)
    fun flush()
}
