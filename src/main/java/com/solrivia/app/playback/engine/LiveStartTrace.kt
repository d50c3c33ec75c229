package com.solrivia.app.playback.engine

import android.os.SystemClock
import android.util.Log
import com.solrivia.app.data.diag.DiagLog
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.ResponseBody.Companion.asResponseBody
import okio.Buffer
import okio.ForwardingSource
import okio.buffer

/**
 * Timing trace for live starts. Each network answer and the progress of
 * each response body is logged relative to the latest [tune]: everything
 * inside [WINDOW_MS] after it, and after that, while diagnostics are
 * verbose, only new answers, slow reads and the end of long-lived bodies.
 */
internal object LiveStartTrace {
    private const val TAG = "LiveStart"
    /** How long after a tune every answer and read is logged. */
    private const val WINDOW_MS = 15_000L
    /** Outside the window, a body open at least this long gets an end-of-stream line. */
    private const val LONG_RESPONSE_MS = 30_000L
    private const val GAP_MS = 1_000L             // reads this far apart are logged as a gap; also the progress-line interval

    /**
     * Before any tune the clock counts from 0, so times are measured from device boot and the
     * window covers only its first 15 s.
     */
    @Volatile private var current = Tune(0)

    /** The network's view of one tune: when it started and what has been seen since. */
    private class Tune(val atMs: Long) {
        // Inclusive: an answer exactly 15_000 ms after the tune is still inside the window.
        fun inWindow(now: Long = SystemClock.elapsedRealtime()) = now - atMs <= WINDOW_MS
        val untakenBytes = AtomicLong()
        val lastDataAtMs = AtomicLong()
        val answers: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }

    /** Starts a new clock for a newly picked channel. */
    fun tune(what: String) {
        current = Tune(SystemClock.elapsedRealtime())
        Log.i(TAG, "tune $what")
    }

    /** Fresh state for a reload of the same channel; the clock keeps counting from the tune. */
    fun reload() {
        // A new object, so bodies still open for the old one see themselves superseded and stop
        // logging; seen answers and byte counts start empty again.
        current = Tune(current.atMs)
    }

    /** Media bytes counted since the last call (only counted while verbose), reset to zero. */
    fun takeBytes(): Long = current.untakenBytes.getAndSet(0)

    /** When the current tune last received media bytes; 0 until one has come. */
    val lastDataAtMs: Long
        get() = current.lastDataAtMs.get()

    /** Logs [what] with the time since the current tune. */
    fun mark(what: String) = mark(current, what)

    private fun isManifest(path: String, type: MediaType?): Boolean {
        // The full media type, parameters included, lowercased so "application/x-mpegURL" and
        // "application/vnd.apple.mpegurl" both match.
        val subtype = type?.toString()?.lowercase() ?: ""
        return "mpegurl" in subtype || "dash+xml" in subtype ||
            path.endsWith(".m3u8", true) || path.endsWith(".mpd", true)
    }

    private fun mark(tune: Tune, what: String) {
        Log.i(TAG, "+${SystemClock.elapsedRealtime() - tune.atMs}ms $what")
    }

    /** Logs each answer for the current tune and wraps 200/206 bodies so their reads are timed. */
    val networkTimer: Interceptor = Interceptor { chain ->
        val req = chain.request()
        // Taken before the request, so an answer that arrives after a newer tune or reload is
        // returned untouched and unlogged.
        val tune = current
        val resp = chain.proceed(req)
        if (tune !== current) return@Interceptor resp   // superseded

        val hop = "${req.url.host}:${req.url.port}"

        val summary = "http ${resp.code} $hop"
        if (tune.inWindow()) {
            // Inside the window every answer is logged.
            tune.answers.add(summary)
            mark(tune, summary)
        } else if (DiagLog.verbose && tune.answers.add(summary)) {
            // After it, only answers not yet seen for this tune.
            mark(tune, summary)
        }
        val body = resp.body ?: return@Interceptor resp
        // Only 200 and 206 bodies are wrapped; any other body is passed on as it came.
        if (resp.code != 200 && resp.code != 206) return@Interceptor resp
        // Media bodies (not manifests) also stamp when data last arrived.
        val media = !isManifest(req.url.encodedPath, body.contentType())
        val sent = SystemClock.elapsedRealtime()
        var last = sent
        var total = 0L
        var horizon = sent + GAP_MS   // time of the next progress line
        var ended = false
        val timed = object : ForwardingSource(body.source()) {
            override fun read(sink: Buffer, byteCount: Long): Long {
                // The time spent in a read is only needed for the verbose gap line.
                val verbose = DiagLog.verbose
                // Read before the call, so when verbose was off at the start, the gap line below
                // is skipped even if verbose turns on meanwhile.
                val t0 = if (verbose) SystemClock.elapsedRealtime() else 0L
                val n = super.read(sink, byteCount)
                val now = SystemClock.elapsedRealtime()
                if (n > 0 && media) {
                    // Several bodies are read at once; keeping the maximum stops an older read
                    // from moving the stamp back.
                    tune.lastDataAtMs.accumulateAndGet(now) { a, b -> maxOf(a, b) }
                    if (DiagLog.verbose) tune.untakenBytes.addAndGet(n)
                }
                if (tune !== current) return n
                if (!tune.inWindow(now)) {
                    // Past the window: while verbose, only slow reads and the end of long-lived bodies.
                    if (verbose) {
                        if (n > 0) {
                            val spent = now - t0
                            if (spent >= GAP_MS) mark(tune, "no data for ${spent}ms from $hop")
                        }
                        // ended keeps a second read after end of stream from logging the line
                        // again.
                        if (n < 0 && !ended && now - sent >= LONG_RESPONSE_MS) {
                            mark(tune, "end of stream after ${(now - sent) / 1000}s from $hop")
                        }
                    }
                    if (n < 0) ended = true
                    return n
                }
                if (n > 0) {
                    // The first gap is counted from when the answer arrived, e.g. data 1_200 ms
                    // later logs "no data for 1200ms".
                    if (now - last >= GAP_MS) mark(tune, "no data for ${now - last}ms from $hop")
                    last = now
                    total += n
                }
                if (n < 0) {
                    mark(tune, "end of stream after ${total / 1024}KB from $hop")
                } else if (now >= horizon) {
                    mark(tune, "bytes ${total / 1024}KB from $hop")
                    horizon = now + GAP_MS
                }
                return n
            }
        }
        // Content type and length are kept, so callers see the same headers on the wrapped body.
        val out = timed.buffer().asResponseBody(body.contentType(), body.contentLength())
        resp.newBuilder().body(out).build()
    }
}
