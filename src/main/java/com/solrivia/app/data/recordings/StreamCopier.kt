package com.solrivia.app.data.recordings

import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Copies HTTP stream bytes into a recording sink. Two strategies:
 *
 *  * copyProgressive: straight byte copy of an HTTP response until the
 *    deadline or the end of the response.
 *  * copyHls: polls the media playlist and appends only never-before-seen
 *    segments (each new init map first), so an HLS feed becomes one
 *    continuous file.
 *
 * Oversized playlists or segments, short byte ranges and empty segments fail
 * the recording instead of corrupting the output.
 */
class StreamCopier(private val http: OkHttpClient) {

    /**
     * Copies the response body of [url] into [sink] until the body ends or
     * the wall-clock [until] deadline passes (0 = no deadline). Cancelling the
     * coroutine cancels the underlying HTTP call, which unblocks a pending read.
     */
    suspend fun copyProgressive(
        url: String,
        sink: RecordingSink,
        until: Long,
        onBytes: (Int) -> Unit,
    ) {
        val call = http.newCall(Request.Builder().url(url).build())
        cancellingOnCancel(call) {
            withContext(Dispatchers.IO) {
                call.execute().use { resp ->
                    if (!resp.isSuccessful) throw HttpStatusException(resp.code)
                    val input = resp.body?.byteStream() ?: throw IOException("empty response body")
                    val buf = ByteArray(CHUNK)
                    while (true) {
                        ensureActive()
                        // The deadline is checked only between reads, so a blocked read can
                        // overrun it until data or EOF arrives.
                        if (until > 0 && System.currentTimeMillis() >= until) break
                        val n = input.read(buf)
                        if (n < 0) break
                        if (n > 0) {
                            sink.write(buf, 0, n)
                            onBytes(n)
                        }
                    }
                }
            }
        }
    }

    /**
     * The cursor outlives a single copyHls call. A lastSequence of -1 means nothing has been
     * copied yet, and later calls resume after it without duplicates.
     */
    class HlsCursor {
        var lastSequence: Long = -1
        var lastMapKey: String? = null
        var mediaUrl: String? = null
        // Tip sequence that fell far behind the cursor, awaiting confirmation
        // on a later refresh; -1 when there is none.
        var restartSuspect: Long = -1

        /** True once a map has been written. */
        val initWritten: Boolean get() = lastMapKey != null
    }

    /**
     * Resolves a master playlist to its media playlist, remembers that URL in
     * the cursor and reports whether the media playlist declares an init map.
     */
    suspend fun probeHls(url: String, cursor: HlsCursor): Boolean {
        var pl = fetchPlaylist(url)
        var mediaUrl = url
        if (pl.isMaster) {
            mediaUrl = pickVariant(pl)
            pl = fetchPlaylist(mediaUrl)
        }
        // Storing the media URL lets copyHls skip resolving the master playlist again.
        cursor.mediaUrl = mediaUrl
        return pl.initSegment != null
    }

    suspend fun copyHls(
        url: String,
        cursor: HlsCursor,
        sink: RecordingSink,
        until: Long,
        onBytes: (Int) -> Unit,
        onCommitted: (Long, Boolean) -> Unit = { _, _ -> },
        onMissing: (Int) -> Unit = {},
    ) {
        var mediaUrl = cursor.mediaUrl ?: url
        var idleRefreshes = 0
        // Waiting at the live edge for new segments is not a stall: only
        // refreshes that bring nothing new are counted, and the copy gives up
        // after more than 12 of them in a row.
        while (true) {
            currentCoroutineContext().ensureActive()
            if (until > 0 && System.currentTimeMillis() >= until) return
            var pl = fetchPlaylist(mediaUrl)
            if (pl.isMaster) {
                mediaUrl = pickVariant(pl)
                cursor.mediaUrl = mediaUrl
                // The variant is re-fetched at once, with no poll delay.
                continue
            }
            if (pl.segments.isEmpty()) throw IOException("playlist has no segments")
            val tipSequence = pl.segments.last().sequence
            // A tip far behind the cursor may mean the provider restarted its
            // sequence numbering. The first such refresh is only remembered as
            // suspect; the cursor is realigned to the live edge once a later
            // refresh is still far behind but has moved past the suspect.
            val restart = tipSequence < cursor.lastSequence - RESTART_DISTANCE
            val segments = when {
                cursor.lastSequence < 0 -> selectEdge(pl, cursor)
                tipSequence < cursor.lastSequence ->
                    if (restart && cursor.restartSuspect >= 0 && tipSequence > cursor.restartSuspect) {
                        cursor.restartSuspect = -1
                        // Clearing the map key forces the restarted stream's init map to be
                        // written again.
                        cursor.lastMapKey = null
                        selectEdge(pl, cursor)
                    } else {
                        // A tip only slightly behind, such as 490 against 500, is a lagging
                        // playlist. Nothing is copied and any suspect is dropped.
                        cursor.restartSuspect = if (restart) tipSequence else -1
                        emptyList()
                    }
                else -> {
                    cursor.restartSuspect = -1
                    pl.segments.filter { it.sequence > cursor.lastSequence }
                }
            }
            for (seg in segments) {
                currentCoroutineContext().ensureActive()
                if (until > 0 && System.currentTimeMillis() >= until) return
                // Sequence numbers skipped since the last segment, and gap
                // segments, are reported as missing; nothing is written for them.
                val missed = (seg.sequence - cursor.lastSequence - 1).coerceAtLeast(0).toInt()
                if (seg.gap) {
                    cursor.lastSequence = seg.sequence
                    // The extra one counts the gap segment itself.
                    onMissing(missed + 1)
                    continue
                }
                val map = seg.map
                // The init map goes out before the first segment that needs it. Its commit is
                // reported with false because it ends no media segment.
                if (map != null && map.key != cursor.lastMapKey) {
                    append(map, sink, onBytes)
                    cursor.lastMapKey = map.key
                    onCommitted(sink.position, false)
                }
                append(seg, sink, onBytes)
                cursor.lastSequence = seg.sequence
                onCommitted(sink.position, true)
                if (missed > 0) onMissing(missed)
            }
            // A finished playlist ends the copy only after its remaining segments are written.
            if (pl.endList) return
            // Only a refresh that yields no segments counts as idle. Any progress resets the
            // count.
            idleRefreshes = if (segments.isNotEmpty()) 0 else idleRefreshes + 1
            if (idleRefreshes > 12) throw IOException("stream stopped updating")
            val targetMs = pl.targetDurationMs.takeIf { it > 0 } ?: DEFAULT_TARGET_MS
            // The poll interval is half the target duration, kept between 1 and 10 s. A target of
            // 6000 ms gives 3 s, 0 falls back to 6000 ms, and 30000 ms is capped at 10 s.
            delay((targetMs / 2).coerceIn(1_000, 10_000))
        }
    }

    private fun selectEdge(pl: HlsPlaylist, cursor: HlsCursor): List<HlsPlaylist.Segment> {
        // Live edge on first sight: the last three segments, then follow.
        val edge = pl.segments.takeLast(3)
        // Example: with segments 100 to 120, the edge is 118 to 120 and lastSequence becomes 117,
        // so nothing counts as missed.
        cursor.lastSequence = edge.first().sequence - 1
        return edge
    }

    private fun pickVariant(pl: HlsPlaylist): String =
        pl.bestSelfContainedVariant()?.url
            ?: throw IOException(
                if (pl.variants.isEmpty()) "empty master playlist"
                // No variant carries its own audio: appending the video alone
                // would produce a silent recording.
                else "This stream keeps its audio in a separate track, which can't be recorded yet",
            )

    private suspend fun append(part: HlsPlaylist.Part, sink: RecordingSink, onBytes: (Int) -> Unit) {
        val body = fetchBytes(part)
        withContext(Dispatchers.IO) {
            // Only len bytes are valid, because the buffer can be larger than the data read.
            sink.write(body.bytes, 0, body.len)
            sink.flush()
        }
        onBytes(body.len)
    }

    private suspend fun fetchPlaylist(url: String): HlsPlaylist {
        val call = http.newCall(Request.Builder().url(url).build())
        return cancellingOnCancel(call) {
            withContext(Dispatchers.IO) {
                call.execute().use { resp ->
                    if (!resp.isSuccessful) throw HttpStatusException(resp.code)
                    val body = resp.body ?: throw IOException("empty playlist")
                    val body2 = body.byteStream().readBody(MAX_PLAYLIST_BYTES, body.contentLength(), "playlist")
                    // Relative URIs resolve against the final URL of the response.
                    HlsPlaylist.parse(String(body2.bytes, 0, body2.len, Charsets.UTF_8), resp.request.url.toString())
                }
            }
        }
    }

    private suspend fun fetchBytes(part: HlsPlaylist.Part): Body {
        val req = Request.Builder().url(part.url)
        // The range end is inclusive. Start 1000 with length 500 gives bytes=1000-1499.
        if (part.isRange) req.header("Range", "bytes=${part.rangeStart}-${part.rangeStart!! + part.rangeLength!! - 1}")
        val call = http.newCall(req.build())
        return cancellingOnCancel(call) {
            withContext(Dispatchers.IO) {
                call.execute().use { resp ->
                    // A byte-range request answered with the full object (200,
                    // not 206) would append the entire resource where one range
                    // was expected.
                    if (part.isRange && resp.code != 206)
                        throw if (resp.code in 200..299) IOException("server ignored the byte range")
                        else HttpStatusException(resp.code)
                    if (!resp.isSuccessful) throw HttpStatusException(resp.code)
                    val body = resp.body ?: throw IOException("empty segment")
                    val body2 = body.byteStream().readBody(MAX_SEGMENT_BYTES, body.contentLength(), "segment")
                    // The body must hold exactly the requested length. A shorter body would shift
                    // every later byte in the file.
                    if (part.isRange && body2.len.toLong() != part.rangeLength)
                        throw IOException("short byte range from server")
                    // A zero-byte media object is rejected like a failed fetch.
                    if (body2.len == 0) throw IOException("empty segment from server")
                    body2
                }
            }
        }
    }

    // Runs the block and cancels the blocking HTTP call if the coroutine is
    // cancelled meanwhile.
    private suspend fun <T> cancellingOnCancel(
        call: Call,
        block: suspend () -> T,
    ): T = coroutineScope {
        // UNDISPATCHED starts the watchdog inside its try before block runs, so a cancellation
        // that arrives early still reaches call.cancel().
        val watchdog = launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                awaitCancellation()
            } finally {
                call.cancel()
            }
        }
        try {
            block()
        } finally {
            // The watchdog must be cancelled here, or coroutineScope would wait forever for it in
            // awaitCancellation.
            watchdog.cancel()
        }
    }

    private class Body(val bytes: ByteArray, val len: Int)

    // Stream-read with a hard size cap before buffering: content-length is
    // advisory.
    private fun InputStream.readBody(max: Int, expected: Long, what: String): Body {
        /**
         * Example: 2 shl 20 is 2,097,152 bytes, reported as "2 MB".
         */
        if (expected > max) throw IOException("$what larger than ${max shr 20} MB")
        /**
         * A contentLength of -1 means unknown, so the buffer starts at one chunk.
         */
        var buf = ByteArray(if (expected > 0) expected.toInt() else minOf(CHUNK, max))
        var n = 0
        while (true) {
            // When the buffer is exactly full, one extra byte is read to tell end of stream from
            // overflow. A body that matches its content-length then returns without copying or
            // growing the buffer.
            if (n == buf.size) {
                val one = read()
                if (one < 0) return Body(buf, n)
                if (n >= max) throw IOException("$what larger than ${max shr 20} MB")
                // The buffer doubles but never past max. For example, 64 KiB grows to 128 KiB,
                // then 256 KiB, and so on up to the cap.
                buf = buf.copyOf(minOf(buf.size.toLong() * 2, max.toLong()).toInt())
                buf[n++] = one.toByte()
            } else {
                val r = read(buf, n, buf.size - n)
                if (r < 0) return Body(buf, n)
                n += r
            }
        }
    }

    private companion object {
        const val CHUNK = 64 * 1024
        const val MAX_PLAYLIST_BYTES = 2 shl 20
        const val MAX_SEGMENT_BYTES = 32 shl 20
        const val RESTART_DISTANCE = 30
        const val MAX_IDLE_POLLS = 12
        const val LIVE_EDGE_SEGMENTS = 3
        const val MIN_POLL_MS = 1_000L
        const val MAX_POLL_MS = 10_000L
        const val DEFAULT_TARGET_MS = 6_000L
    }
}
