package com.solrivia.app.data.speedtest

import com.solrivia.app.data.recordings.HlsPlaylist
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLException
import kotlin.math.abs
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.Response
import okio.Buffer
import okio.ByteString.Companion.encodeUtf8

/**
 * Measures download speed in three ways; all stream into a discard buffer and
 * count bytes, so nothing is ever saved to disk.
 *
 *  * [internet] pulls from the Cloudflare speed-test endpoint over several
 *    parallel connections.
 *  * [emby] asks the Emby server to send test bytes to the device.
 *  * [stream] measures a specific stream, progressive or HLS: throughput,
 *    time to first byte and the longest stall.
 */
class SpeedTester(
    private val internetBase: String = "https://speed.cloudflare.com",
    private val now: () -> Long = { System.nanoTime() / 1_000_000 },
) {

    suspend fun internet(
        calls: Call.Factory,
        budgetMs: Long = 15_000,
        minMs: Long = 5_000,
        connections: Int = 4,
        onProgress: (Double) -> Unit = {},
    ): SpeedResult = blocking { open ->
        val deadline = now() + budgetMs
        // For example, a 15,000 ms budget probes for 3,000 ms and a 6,000 ms budget for 2,000 ms.
        val probeUntil = now() + minOf(3_000L, budgetMs / 3)
        var ttfb: Long? = null
        // The first empty request only warms up the connection; later ones time the first byte.
        var attempt = 0
        while (attempt < 3 && now() < probeUntil && !open.cancelled) {
            val startedAt = now()
            val ok = runCatching {
                open(calls, Request.Builder().url("$internetBase/__down?bytes=0").build(), probeUntil - now())
                    .use { it.isSuccessful }
            }.getOrDefault(false)
            // The fastest of up to two timed requests is kept.
            if (ok && attempt > 0) ttfb = minOf(ttfb ?: Long.MAX_VALUE, now() - startedAt)
            attempt++
        }

        val meter = Meter(now, onProgress, minMs.coerceAtMost(budgetMs))
        val failures = AtomicInteger()
        val threads = (1..connections).map {
            Thread {
                runCatching {
                    // Each thread repeats 25 MB requests until the deadline or until another
                    // connection's bytes settle the rate.
                    while (now() < deadline && !open.cancelled && !meter.settled) {
                        open(
                            calls,
                            Request.Builder().url("$internetBase/__down?bytes=25000000").build(),
                            deadline - now(),
                        ).use { response ->
                            requireOk(response)
                            meter.drain(response, deadline)
                        }
                    }
                }.exceptionOrNull()?.let { e ->
                    // Errors at the deadline or after settling come from the test ending.
                    if (now() < deadline - 300 && !meter.settled) {
                        meter.fail(e)
                        failures.incrementAndGet()
                    }
                }
            }.also { it.start() }
        }
        threads.forEach { it.join() }
        meter.finish()
        // If at least one connection kept working, the other failures are ignored.
        if (failures.get() == connections && !open.cancelled) meter.rethrowFailure()
        meter.rethrowIfEmpty()
        SpeedResult(SpeedKind.INTERNET, meter.bytes, meter.wallMs(), ttfb, meter.longestPauseMs)
    }

    suspend fun emby(
        calls: Call.Factory,
        serverUrl: String,
        token: String,
        budgetMs: Long = 15_000,
        minMs: Long = 5_000,
        onProgress: (Double) -> Unit = {},
    ): SpeedResult = blocking { open ->
        val meter = Meter(now, onProgress, minMs.coerceAtMost(budgetMs))
        val deadline = now() + budgetMs
        var url = (serverUrl.trimEnd('/') + "/emby/Playback/BitrateTest?Size=20000000").toHttpUrl()
        var redirects = 0
        var ttfb: Long? = null
        while (now() < deadline && !open.cancelled && !meter.settled) {
            val request = Request.Builder().url(url).header("X-Emby-Token", token).build()
            val startedAt = now()
            val response = open(calls, request, deadline - now())
            // A redirect is handled here even when the call factory does not follow it. After
            // three redirects in a row the redirect falls through to requireOk and fails. The
            // count resets after each completed body.
            if (response.isRedirect && redirects < 3) {
                // Follow only redirects that stay on the same host and keep HTTPS.
                val next = response.header("Location")?.let { url.resolve(it) }
                response.close()
                // && binds tighter than ||. The last test rejects only an HTTPS-to-HTTP step.
                if (next == null || next.host != url.host || url.isHttps && !next.isHttps) {
                    throw SpeedTestException("The Emby server sent the test to another address.")
                }
                redirects++
                url = next
                continue
            }
            response.use {
                // Only the first response that is not a redirect is timed.
                if (ttfb == null) ttfb = now() - startedAt
                requireOk(it)
                meter.drain(it, deadline)
            }
            redirects = 0
        }
        meter.finish()
        meter.rethrowIfEmpty()
        SpeedResult(SpeedKind.EMBY, meter.bytes, meter.wallMs(), ttfb, meter.longestPauseMs)
    }

    suspend fun stream(
        calls: Call.Factory,
        url: String,
        budgetMs: Long = 20_000,
        minMs: Long = 8_000,
        onProgress: (Double) -> Unit = {},
    ): SpeedResult = blocking { open ->
        val settleAt = minMs.coerceAtMost(budgetMs)
        // No settle period is set yet. HLS never stops early on a steady rate, and only the
        // progressive path sets one at the settle time.
        val meter = Meter(now, onProgress)
        val deadline = now() + budgetMs
        val requestStartedAt = now()
        open(calls, Request.Builder().url(url).build(), budgetMs).use { response ->
            val ttfb = now() - requestStartedAt
            requireOk(response)
            val source = response.body!!.source()
            // request() only peeks into the buffer, so the playlist text and a progressive drain
            // still see these first seven bytes.
            if (source.request(7) && source.buffer.rangeEquals(0, "#EXTM3U".encodeUtf8())) {
                return@use hls(open, calls, response, ttfb, meter, deadline, requestStartedAt + settleAt)
            }

            meter.settleAfter(settleAt)
            val complete = meter.drain(response, deadline)

            val contentLength = response.body!!.contentLength()
            // An unknown length (-1) never counts as completed, so a body that ends with no length
            // is timed to the deadline.
            val completed = complete && contentLength > 0 && meter.bytes >= contentLength

            // A response that ended before its full length counts as running until the deadline.
            val endAt = if (complete && !completed) maxOf(now(), deadline) else now()
            meter.finish(endAt)
            meter.rethrowIfEmpty()
            SpeedResult(
                SpeedKind.PROGRESSIVE, meter.bytes, meter.wallMs(), ttfb, meter.longestPauseMs,
            )
        }
    }

    /**
     * Times an HLS stream as a player fetches it: the highest-bandwidth
     * variant, each init map once, then the segments in order, reloading a
     * live playlist while it has nothing new.
     */
    private fun hls(
        open: Opener,
        calls: Call.Factory,
        first: Response,
        firstByte: Long,
        meter: Meter,
        deadline: Long,
        settleAt: Long,
    ): SpeedResult {
        var playlistUrl = first.request.url.toString()
        var playlist = HlsPlaylist.parse(first.body!!.string(), playlistUrl, true)
        val variant = if (playlist.isMaster) playlist.variants.maxByOrNull { it.bandwidth }!! else null
        // With separate audio, the fetched bytes alone don't give the stream's bitrate.
        val disowned = variant != null && playlist.needsExternalAudio(variant)
        if (variant != null) {
            playlistUrl = variant.url
            playlist = fetchPlaylist(open, calls, playlistUrl, deadline)
        }

        val mapsSeen = HashSet<String>()
        var pending = playlist.segments.filter { !it.gap }
        // A live playlist starts from its last four segments.
        if (!playlist.endList) pending = pending.takeLast(4) // live: start near the edge

        // With no segments, -1 lets any sequence in the next reload count as new.
        var lastSequence = pending.lastOrNull()?.sequence ?: -1L
        var lastAdvance = now()
        var wireBytes = 0L
        var playedMs = 0L
        var timed = 0
        var refreshed = false

        // The test runs past the settle time until at least three segments are fully timed. A live
        // stream also needs one reload that brought new segments.
        while (now() < deadline && !open.cancelled &&
            (now() < settleAt || timed < 3 || !refreshed && !playlist.endList)
        ) {
            if (pending.isEmpty()) {
                if (!playlist.endList) {
                    // Nothing new yet: wait about half a target duration, then reload.
                    meter.idle()
                    // For example, a 6,000 ms target waits 3,000 ms, a 10,000 ms target is capped
                    // at 3,000 ms, and a target of 0 waits 500 ms.
                    val wait = (playlist.targetDurationMs / 2).coerceIn(500L, 3_000L)
                        .coerceAtMost(deadline - now()).coerceAtLeast(0L)
                    val until = now() + wait
                    // Short sleeps let a cancel be noticed within about 100 ms.
                    while (now() < until && !open.cancelled) Thread.sleep(minOf(100L, until - now()).coerceAtLeast(1L))
                    if (!open.cancelled && deadline - now() >= 1_000) {
                        val fresh = try {
                            fetchPlaylist(open, calls, playlistUrl, deadline)
                        } catch (e: IOException) {
                            if (e is SpeedTestException || open.cancelled || meter.bytes == 0L ||
                                now() < deadline - 300
                            ) throw e
                            break
                        }
                        playlist = fresh
                        // Only sequences past the last one handled are new, so segments already
                        // fetched are not fetched twice.
                        pending = fresh.segments.filter { !it.gap && it.sequence > lastSequence }
                        if (pending.isEmpty()) {
                            // A live playlist that stops advancing counts as a pause.
                            val idle = now() - lastAdvance
                            // For example, with a 6,000 ms target the playlist must stall for more
                            // than 15,000 ms.
                            if (idle > playlist.targetDurationMs * 2 + 3_000) meter.notePause(idle)
                        } else {
                            lastAdvance = now()
                            refreshed = true
                        }
                        continue
                    }
                }
                break
            }
            val segment = pending.first()
            pending = pending.drop(1)
            lastSequence = segment.sequence
            try {
                // Each init map is fetched once, before the first segment that uses it.
                segment.map?.let { map ->
                    if (mapsSeen.add(map.key)) {
                        val mapFetchedAt = now()
                        open(calls, partRequest(map), deadline - now()).use { response ->
                            requireOk(response)
                            meter.drainTimed(response, deadline, mapFetchedAt, rangeLimit(map))
                        }
                    }
                }

                val openedAt = now()
                open(calls, partRequest(segment), deadline - now()).use { response ->
                    // A live playlist may still list segments the server has already dropped.
                    if (playlist.endList || response.code != 404 && response.code != 410) {
                        requireOk(response)
                        val before = meter.bytes
                        val complete = meter.drainTimed(response, deadline, openedAt, rangeLimit(segment))
                        val bytes = meter.bytes - before
                        // Only a fully read segment of known duration counts toward the bitrate. A
                        // byte range must also have delivered exactly its length.
                        if (complete && segment.durationMs > 0 && (!segment.isRange || bytes == segment.rangeLength)) {
                            wireBytes += bytes
                            playedMs += segment.durationMs
                            timed++
                        }
                    }
                }
            } catch (e: IOException) {
                // A failure right at the deadline is the test ending, not the server failing.
                if (e is SpeedTestException || open.cancelled ||
                    meter.bytes == 0L || now() < deadline - 300
                ) throw e
                break
            }
        }
        meter.finish()
        meter.rethrowIfEmpty()

        // Bitrate from fully timed segments, else the variant's declared bandwidth.
        val bitrate = (if (playedMs > 0 && !disowned) wireBytes * 8000 / playedMs else null)
            ?: variant?.bandwidth?.takeIf { it > 0 }
        // activeMs leaves out waits between segments, unlike wallMs.
        return SpeedResult(SpeedKind.HLS, meter.bytes, meter.activeMs, firstByte, meter.longestPauseMs, bitrate, variant?.resolution)
    }

    private fun fetchPlaylist(open: Opener, calls: Call.Factory, url: String, deadline: Long): HlsPlaylist =
        open(calls, Request.Builder().url(url).build(), (deadline - now()).coerceAtLeast(1_000)).use {
            requireOk(it)
            // Relative segment URLs resolve against the final URL, after any redirects.
            HlsPlaylist.parse(it.body!!.string(), it.request.url.toString(), true)
        }

    private fun partRequest(part: HlsPlaylist.Part) = Request.Builder().url(part.url).apply {
        // The Range end is inclusive. Start 1,000 with length 500 gives bytes=1000-1499.
        if (part.isRange) header("Range", "bytes=${part.rangeStart}-${part.rangeStart!! + part.rangeLength!! - 1}")
    }.build()

    private fun rangeLimit(part: HlsPlaylist.Part): Long =
        if (part.isRange) part.rangeLength!! else Long.MAX_VALUE

    private fun requireOk(r: Response) {
        if (r.isSuccessful) return
        throw SpeedTestException(
            when (r.code) {
                458, 509 ->
                    "The service says too many streams are open (HTTP ${r.code}). " +
                        "Stop playback on other devices and try again."
                401, 403 -> "The server refused the stream (HTTP ${r.code})."
                404 -> "The server has no stream at this address (HTTP 404)."
                else -> "The server answered HTTP ${r.code}."
            },
        )
    }

    private fun friendly(e: IOException): String = when (e) {
        is UnknownHostException -> "The server's address could not be found. Check this device's internet connection."
        is ConnectException -> "Could not connect to the server."
        // Connect, read, write and call timeouts all land here.
        is InterruptedIOException -> "The server did not answer in time."
        is SSLException -> "A secure connection to the server failed."
        else -> "The connection to the server failed."
    }

    private suspend fun <T> blocking(block: (Opener) -> T): T = coroutineScope {
        val open = Opener()
        // Cancels every open call once this scope is cancelled, so blocking
        // reads end as well. UNDISPATCHED starts it before the work below.
        val watchdog = launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                awaitCancellation()
            } finally {
                open.cancelAll()
            }
        }
        try {
            // Calls, joins and sleeps block their thread, so they run on the IO dispatcher.
            withContext(Dispatchers.IO) { block(open) }
        } catch (e: SpeedTestException) {
            throw e
        } catch (e: IllegalArgumentException) {
            // Request builders reject malformed URLs this way.
            throw SpeedTestException("The stream address is not valid.")
        } catch (e: IOException) {
            // Once the calls are cancelled, the original IOException is passed on unchanged.
            if (open.cancelled) throw e // cancelled -- caller decides
            throw SpeedTestException(friendly(e))
        } finally {
            // Cancelling the watchdog runs its finally block, so cancelAll also runs after a
            // normal finish and closes any call still open.
            watchdog.cancel()
        }
    }

    /**
     * Counts bytes as they arrive. Once [settleAfterMs] has passed since the
     * first byte and the last three whole seconds agree, the rate counts as
     * settled and draining stops.
     */
    private class Meter(
        private val now: () -> Long,
        private val onProgress: (Double) -> Unit,
        private var settleAfterMs: Long = Long.MAX_VALUE,
    ) {
        @Volatile var settled = false
            private set
        var bytes = 0L
            private set
        var activeMs = 0L
            private set
        /** Longest gap between arriving data. */
        var longestPauseMs = 0L
            private set
        private var failure: Throwable? = null
        private var lastReport = 0L

        private val perSecond = LongArray(64)
        private var firstByteAt = -1L
        private var lastByteAt = -1L
        private var activeEndAt = -1L

        /** Lets an indefinite transfer end its own settle period. */
        @Synchronized
        fun settleAfter(ms: Long) { settleAfterMs = ms }

        /** Reads [r] to end-of-stream, [limit] bytes or [deadlineMs], then drops the data. */
        fun drain(r: Response, deadlineMs: Long, limit: Long = Long.MAX_VALUE): Boolean {
            val source = r.body!!.source()
            val buffer = Buffer()
            var total = 0L
            try {
                // Settled is checked on every chunk, so a settle reached through another
                // connection stops this one too.
                while (now() < deadlineMs && !settled) {
                    if (total >= limit) return true
                    // At most 64 KiB per read, and never past the limit.
                    val read = source.read(buffer, minOf(64L * 1024, limit - total))
                    if (read < 0) return true
                    buffer.clear() // discard: only the count matters
                    total += read
                    add(read)
                }
                return false
            } catch (e: IOException) {
                // Near the deadline an error is the test ending; only an
                // earlier failure is reported.
                if (now() < deadlineMs - 300) throw e
                return false
            }
        }

        /**
         * Like [drain], but adds the time spent on this response to
         * [activeMs], at least one millisecond, so waits between HLS segments
         * are left out.
         */
        fun drainTimed(r: Response, deadlineMs: Long, startedAtMs: Long, limit: Long = Long.MAX_VALUE): Boolean {
            val complete = drain(r, deadlineMs, limit)
            // At least 1 ms, so any fetched part adds to activeMs.
            synchronized(this) { activeMs += (now() - startedAtMs).coerceAtLeast(1) }
            return complete
        }

        private fun add(n: Long) {
            val report: Double? = synchronized(this) {
                val t = now()
                if (firstByteAt < 0) firstByteAt = t
                // The gap since the previous read counts toward the longest pause.
                if (lastByteAt >= 0) longestPauseMs = maxOf(longestPauseMs, t - lastByteAt)
                lastByteAt = t
                bytes += n
                val slot = ((t - firstByteAt) / 1000).toInt()
                if (slot < perSecond.size) perSecond[slot] += n
                val sustaining = t - firstByteAt >= settleAfterMs

                // Settled once the last three whole seconds each lie within
                // 15% of their mean.
                if (!settled && sustaining && slot >= 3 && slot <= perSecond.size) {
                    val window = (slot - 3 until slot).map { perSecond[it] }
                    val mean = window.average()
                    if (mean > 0 &&
                        window.all { abs(it - mean) <= 0.15 * mean }) settled = true
                }

                val sinceFirstByte = t - firstByteAt
                if (t - lastReport >= 250 && sinceFirstByte > 0) {
                    lastReport = t
                    // Bits per millisecond divided by 1000 gives Mbit/s. For example, 10,000,000
                    // bytes over 8,000 ms gives 80,000,000 / 8,000 / 1,000 = 10.0.
                    bytes * 8.0 / sinceFirstByte / 1000
                } else null
            }
            // The callback runs outside the lock, so a slow listener never holds up other
            // connections adding bytes.
            report?.let(onProgress)
        }

        /** Records a stall noticed outside the byte stream. */
        @Synchronized
        fun notePause(ms: Long) {
            longestPauseMs = maxOf(longestPauseMs, ms)
        }

        /** Forgets the last read, so a wait for a playlist reload is not counted as a pause. */
        @Synchronized
        fun idle() { lastByteAt = -1 }

        /** The transfer's extent, or zero if nothing arrived. */
        @Synchronized
        fun wallMs(): Long {
            if (firstByteAt < 0) return 0
            val end = if (activeEndAt >= 0) activeEndAt else lastByteAt
            // At least 1 ms, so a rate divided by this never divides by zero.
            return (end - firstByteAt).coerceAtLeast(1)
        }

        /** Closes the transfer at [endMs] for the pause accounting and [wallMs]. */
        @Synchronized
        fun finish(endMs: Long = now()) {
            // The time from the last byte to the end counts as a pause, which is how an early end
            // is reflected.
            if (lastByteAt >= 0) longestPauseMs = maxOf(longestPauseMs, endMs - lastByteAt)
            activeEndAt = endMs
        }

        @Synchronized
        fun fail(t: Throwable) { if (failure == null) failure = t }

        @Synchronized
        fun rethrowFailure() {
            val failure = failure ?: return
            // Non-IO failures become a plain SpeedTestException.
            throw failure as? IOException ?: SpeedTestException("The test failed.")
        }

        @Synchronized
        fun rethrowIfEmpty() {
            if (bytes != 0L) return
            // Only fail() records a failure, and only the internet test calls it.
            throw failure as? IOException ?: SpeedTestException("Nothing arrived during the test.")
        }
    }

    /** Tracks open calls so they can all be cancelled with the test. */
    private class Opener {
        private val open = mutableListOf<Call>()
        @Volatile var cancelled = false
            private set

        operator fun invoke(calls: Call.Factory, request: Request, timeoutMs: Long): Response {
            val call = calls.newCall(request)
            // A call may run at most the time left in the test, plus a little slack.
            call.timeout().timeout(timeoutMs.coerceAtLeast(1) + 250, TimeUnit.MILLISECONDS)
            synchronized(open) {
                // A call created after cancelAll is cancelled at once, and the lock keeps it from
                // slipping in between the flag being set and the list being walked.
                if (cancelled) call.cancel()
                open.add(call)
            }
            return call.execute()
        }

        fun cancelAll() = synchronized(open) {
            cancelled = true
            open.forEach(Call::cancel)
        }
    }
}
