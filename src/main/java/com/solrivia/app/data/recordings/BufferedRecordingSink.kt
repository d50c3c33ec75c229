package com.solrivia.app.data.recordings

import java.io.IOException

/**
 * Coalesces a recording's many small writes into large chunks
 * before they hit [inner]. Buffered bytes are also flushed once
 * [FLUSH_INTERVAL_MS] has passed since the last flush; IO errors
 * surface from [write]/[flush]/[close] same as the inner sink would.
 */
class BufferedRecordingSink(
    private val inner: RecordingSink,
    capacity: Int = 1 shl 20,
) : RecordingSink {

    private val buf = ByteArray(capacity)
    private var filled = 0
    private var lastFlush = System.currentTimeMillis()
    private var failed = false

    /** Logical end-of-stream: bytes accepted = persisted + buffered. */
    override val position: Long get() = inner.position + filled

    /** Bytes confirmed written to the inner sink. */
    val persisted: Long get() = inner.position

    override fun write(buf: ByteArray, off: Int, len: Int) {
        if (failed) throw IOException("sink failed earlier")
        var src = off
        var remaining = len
        while (remaining > 0) {
            // Each pass copies at most the free space, so a write larger than capacity is split.
            // With a 1 MiB buffer, empty, a 2.5 MiB write flushes twice and leaves 0.5 MiB
            // buffered.
            val n = minOf(remaining, this.buf.size - filled)
            System.arraycopy(buf, src, this.buf, filled, n)
            filled += n
            src += n
            remaining -= n
            if (filled == this.buf.size) flushBuffer()
        }
        // The interval is only checked at the end of a write, so buffered bytes wait for the next
        // write, flush or close.
        if (System.currentTimeMillis() - lastFlush >= FLUSH_INTERVAL_MS) flushBuffer()
    }

    private fun flushBuffer() {
        if (failed) throw IOException("sink failed earlier")
        try {
            if (filled > 0) {
                inner.write(buf, 0, filled)
            }
            filled = 0
            inner.flush()
        } catch (e: Throwable) {
            // Buffer is discarded on a failed write and the sink is
            // latched, so later flush/close calls fail instead of
            // writing the same bytes twice.
            filled = 0
            failed = true
            throw e
        }
        // Only a successful flush resets the interval clock.
        lastFlush = System.currentTimeMillis()
    }

    override fun flush() = flushBuffer()

    override fun close() {
        try {
            // Once latched, the flush is skipped so close doesn't rethrow the earlier error. The
            // inner sink is closed either way.
            if (!failed) flushBuffer()
        } finally {
            inner.close()
        }
    }

    private companion object {
        const val FLUSH_INTERVAL_MS = 4_000L
    }
}
