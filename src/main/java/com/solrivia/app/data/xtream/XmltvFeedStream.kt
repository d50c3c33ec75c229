package com.solrivia.app.data.xtream

import java.io.InputStream
import java.io.PushbackInputStream
import java.util.concurrent.CancellationException
import java.util.zip.GZIPInputStream
import okhttp3.HttpUrl
import okhttp3.Request

/**
 * Reads an XMLTV feed under two independent byte ceilings: [maxWireBytes] caps
 * the raw bytes read from the response, [maxXmlBytes] caps the XML after any
 * gzip layers are removed. Crossing either throws [XmltvFeedTooLarge].
 */
class XmltvFeedStream(
    raw: InputStream,
    maxWireBytes: Long,
    private val maxXmlBytes: Long,
    onWire: WireListener? = null,
) {
    val wireBytes: Long get() = wire.total
    /**
     * 0 until open() has set xml.
     */
    val xmlBytes: Long get() = xml?.total ?: 0L

    /** Raw bytes as they arrive, reported to the wire listener. */
    private val wire = Capped(raw, maxWireBytes, "wire", onWire)

    private var xml: Capped? = null

    /**
     * Returns the XML view. Each of up to two passes sniffs the two-byte gzip
     * magic, pushes it back, and unwraps one gzip layer when it matches.
     */
    fun open(): InputStream {
        var source: InputStream = wire
        repeat(2) {
            // Room for exactly the two magic bytes sniffed below.
            val magic = PushbackInputStream(source, 2)
            val b0 = magic.read()
            val b1 = if (b0 == -1) -1 else magic.read()
            // Pushback is last-in first-out, so b1 goes back before b0 to restore their order.
            if (b1 != -1) magic.unread(b1)
            if (b0 != -1) magic.unread(b0)
            // Not gzip: the stream so far is the XML and is capped as such; this also covers a
            // short or empty body.
            if (b0 != 0x1f || b1 != 0x8b) return Capped(magic, maxXmlBytes, "xml").also { xml = it }
            // Each layer gets its own cap, and xml points at the innermost, so xmlBytes reports
            // the final decompressed size. After two layers source is returned without sniffing
            // again.
            source = Capped(GZIPInputStream(magic, ZIP_BUF), maxXmlBytes, "xml").also { xml = it }
        }
        return source
    }

    /** Counts bytes read through [inner] and throws [XmltvFeedTooLarge] once [max] is exceeded. */
    private class Capped(
        private val inner: InputStream,
        private val max: Long,
        private val what: String,
        private val onRead: WireListener? = null,
    ) : InputStream() {
        var total = 0L
            private set

        override fun read(): Int {
            val b = inner.read()
            // End of stream (-1) counts nothing.
            if (b >= 0) count(1)
            return b
        }

        override fun read(
            b: ByteArray,
            off: Int,
            len: Int,
        ): Int {
            val n = inner.read(b, off, len)
            if (n > 0) count(n)
            return n
        }

        private fun count(n: Int) {
            total += n
            // total already includes the read that crossed, and the listener never sees that
            // total.
            if (total > max) throw XmltvFeedTooLarge(what, max)
            onRead?.onWire(total)
        }

        override fun close() = inner.close()
    }

    companion object {
        private const val ZIP_BUF = 64 * 1024

        /** GET request for [url] that accepts a gzip response. */
        fun request(url: HttpUrl): Request = Request.Builder().url(url).header("Accept-Encoding", "gzip").get().build()

        /**
         * Parse one endpoint through the capped stream and log one line: the
         * sizes, [summary] and duration on success, or why it failed. [parse]
         * runs once, at guide parse priority. When [progress] is given, a
         * [GuideProgressMeter] reports it from the wire bytes.
         */
        fun <T> parse(
            what: String,
            raw: InputStream,
            maxWireBytes: Long,
            maxXmlBytes: Long,
            parse: (InputStream) -> T,
            summary: (T) -> String,
            contentLength: Long = -1L,
            progress: ((GuideLoadProgress?) -> Unit)? = null,
        ): T {
            val started = System.currentTimeMillis()
            val meter = progress?.let { GuideProgressMeter(contentLength, it) }
            // The meter is the wire listener, so progress counts raw bytes, before any gzip layer
            // is removed.
            val source = XmltvFeedStream(raw, maxWireBytes, maxXmlBytes, meter)
            meter?.start()
            val downloaded =
                try {
                    // open() runs inside too, so sniffing and unwrapping also read at the lowered
                    // priority.
                    atGuideParsePriority { parse(source.open()) }
                } catch (t: Exception) {
                    val bytes =
                        "${GuideLog.mib(source.wireBytes)} downloaded, " +
                            "${GuideLog.mib(source.xmlBytes)} of XML read"
                    val elapsed = System.currentTimeMillis() - started
                    // Searched down the cause chain, since parse may wrap the cap's IOException.
                    val tooLarge = tooLarge(t)
                    when {
                        tooLarge != null ->
                            GuideLog.w("$what guide refused: over the ${tooLarge.what} cap of ${GuideLog.mib(tooLarge.max)} ($bytes, $elapsed ms)")
                        t is CancellationException -> Unit // quiet
                        else -> GuideLog.w("$what guide not parsed: ${t.javaClass.simpleName} ($bytes, $elapsed ms)")
                    }
                    throw t
                } finally {
                    meter?.finish()
                }
            GuideLog.i(
                "$what guide parsed: ${GuideLog.mib(source.wireBytes)} downloaded, " +
                    "${GuideLog.mib(source.xmlBytes)} of XML, ${summary(downloaded)} " +
                    "in ${System.currentTimeMillis() - started} ms",
            )
            return downloaded
        }

        /** The first [XmltvFeedTooLarge] in the cause chain of [t], if any. */
        fun tooLarge(t: Throwable): XmltvFeedTooLarge? = generateSequence(t) { it.cause }.filterIsInstance<XmltvFeedTooLarge>().firstOrNull()
    }
}
