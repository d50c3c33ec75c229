package com.solrivia.app.data.catalog

import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.io.PushbackInputStream
import java.util.zip.GZIPInputStream

/**
 * decompresses gzip payloads whatever their framing: plain gzip or repeated layers (up to
 * [MAX_GZIP_LAYERS]). the gzip magic is sniffed on each layer; bytes that don't open with it
 * pass through untouched.
 */
object GzipJson {
    /** hard cap on decompressed bytes, so a decompression bomb cannot take the app down */
    const val MAX_DECOMPRESSED: Long = 256L * 1024 * 1024

    private const val MAX_GZIP_LAYERS = 3

    fun gunzipAll(source: InputStream): InputStream {
        var stream: InputStream = source
        try {
            repeat(MAX_GZIP_LAYERS) {
                // two bytes of pushback let the magic be peeked and put back, so non-gzip data
                // reaches the caller intact.
                val peek = PushbackInputStream(stream, 2)
                val b0 = peek.read()
                if (b0 == -1) return peek
                val b1 = peek.read()
                // with a single byte left, b1 is -1 and fails the magic check.
                if (b1 != -1) peek.unread(b1)
                peek.unread(b0)
                if (b0 != 0x1f || b1 != 0x8b) return peek
                stream = BoundedInputStream(GZIPInputStream(peek), MAX_DECOMPRESSED)
            }
            // after three layers the stream is returned even if it still starts with the magic.
            return stream
        } catch (e: IOException) {
            // closing a wrapper also closes the streams beneath it.
            if (stream !== source) stream.close()
            throw e
        }
    }

    /** counts bytes pulled through and throws past [max] rather than silently truncating. */
    class BoundedInputStream(source: InputStream, private val max: Long) : FilterInputStream(source) {
        private var count = 0L

        override fun read(): Int = super.read().also {
            if (it >= 0 && ++count > max) throw IOException("blob too large")
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int = super.read(b, off, len).also { n ->
            if (n > 0) {
                count += n
                if (count > max) throw IOException("blob too large")
            }
        }
    }
}
