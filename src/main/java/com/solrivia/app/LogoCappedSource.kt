/*
 * Wraps a logo response source, counts every byte read and fails the read with IOException once
 * the running total passes the cap.
 */
package com.solrivia.app

import java.io.IOException

import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource

class LogoCappedSource(source: BufferedSource) : ForwardingSource(source) {
    private var seen = 0L

    override fun read(sink: Buffer, byteCount: Long): Long {
        val n = super.read(sink, byteCount)
        // A result of -1 marks end of stream, so it is not added to the count.
        if (n != -1L) {
            seen += n
            // Abort logo downloads larger than about 2 MB.
            if (seen > 2_000_000L) throw IOException("logo response too large")
        }
        return n
    }
}
