package com.solrivia.app.data.diag

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import java.io.BufferedWriter
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Collapses [text] to one line, safe to append to the log.
 *
 * Folding a raw line break is not enough: U+2028 and U+2029 break a line in the
 * viewer without being ASCII newlines, and a lone CR can do the same, so either
 * would let a stream string forge a second record. Every ISO control character
 * and both separators are folded to a space, then the result is trimmed.
 */
internal fun oneLine(text: String): String = buildString(text.length) {
    for (ch in text) {
        // Tabs are ISO controls too, so they also become spaces.
        append(if (ch.isISOControl() || ch == '\u2028' || ch == '\u2029') ' ' else ch)
    }
}.trim()

/**
 * Byte length of [text] as UTF-8, walking the string without allocating a byte
 * array.
 */
internal fun utf8Length(text: String): Int {
    var bytes = 0
    for (ch in text) {
        bytes += when {
            ch.code < 0x80 -> 1
            // Each half of a surrogate pair counts 2, so a 4-byte code point totals 4.
            ch.code < 0x800 || ch.isSurrogate() -> 2
            else -> 3
        }
    }
    return bytes
}

/**
 * One support-log session.
 *
 * A session records this app's `logcat` output, redacted, into rolling files (`session.log`
 * and `session.1.log`) and sends them gzipped through [DiagClient]. It is sent when the app
 * is left, from Settings via [sendNow], or when [MAX_SESSION_MS] has passed; [discard]
 * throws it away. A session with logs left on disk by an earlier process is sent on the
 * next start. State is observed by the Settings screen.
 */
class DiagSession(
    private val app: Application,
    private val client: DiagClient,
    private val scope: CoroutineScope,
    private val appInfo: String,
    /** Device and account context for the header of a new session. */
    private val origin: suspend () -> Origin = { Origin() },
) {

    data class State(
        val id: Int = 0,
        val active: Boolean = false,
        val key: String = "",
        val startedAtMs: Long = 0L,
        /** Whether a capture is running. */
        val recording: Boolean = false,
        val sending: Boolean = false,
        /** The most recent result to show the user. */
        val message: String? = null,
    )

    /** A successfully sent session. */
    data class Sent(val key: String, val startedAtMs: Long)

    /** Device and account context for a new session's header. */
    data class Origin(val device: String = "", val users: String = "")

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    // noBackupFilesDir is excluded from Android backups.
    private val dir: File = File(app.noBackupFilesDir, "diag")
    private val current = File(dir, "session.log")
    private val previous = File(dir, "session.1.log")
    private val prefs = app.getSharedPreferences("diag", Context.MODE_PRIVATE)

    private val lock = Any()
    // Every new state takes a fresh id; send and failed compare ids to detect a change.
    private val ids = AtomicInteger()

    /**
     * Whether the app is in the foreground, fed by [onAppLeft] and [onAppReturned]. No
     * session starts recording while it is false. Assumed true at startup.
     */
    @Volatile private var foreground = true

    /** The newest successfully sent session, kept across restarts. */
    private val _lastSent = MutableStateFlow(
        prefs.getString(PREF_LAST_KEY, null)?.let { Sent(it, prefs.getLong(PREF_LAST_STARTED, 0L)) },
    )
    val lastSent: StateFlow<Sent?> = _lastSent.asStateFlow()

    /** Guards [begin] against overlapping calls. */
    private val starting = AtomicBoolean(false)

    // Guarded by [lock]:
    private var writer: BufferedWriter? = null
    private var logcat: Process? = null
    // Counts only the current file; reset on every roll.
    private var writtenBytes = 0L

    /** Bumped on every start so a stale capture pump can't end a newer session. */
    private var recordingNo = 0
    private var flushedAtMs = 0L

    init {
        // Runs once per process; recovered state is active but not recording.
        val key = prefs.getString(PREF_KEY, null)
        when {
            // A session left behind by an earlier process still has logs on disk: send them.
            key != null && (current.exists() || previous.exists()) -> {
                _state.value = State(
                    id = ids.incrementAndGet(), active = true, key = key,
                    startedAtMs = prefs.getLong(PREF_STARTED, 0L),
                )
                // Sends via claimSend like any other trigger.
                scope.launch { send("sent on the next start") }
            }
            // A code without logs has nothing to send.
            key != null -> forgetSession()
        }
    }

    /** Start a session and open a fresh support code. Returns an error message, or null on success. */
    suspend fun begin(reason: String, detail: String): String? {
        // Reset in finally, so a failed or cancelled begin never blocks the next one.
        if (!starting.compareAndSet(false, true)) {
            return "A support log is being started already."
        }
        try {
            if (state.value.active) return "A support log is already running."
            // Checked before and after the server call: the app can be left during it.
            if (!foreground) return LEFT_BEFORE_START
            // Missing context doesn't stop a session; cancellation is still passed on.
            val ctx = try {
                origin()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Origin()
            }
            // Every header field is made one line and capped.
            val about = linkedMapOf(
                "app" to appInfo,
                "reason" to reason,
                "detail" to detail,
                "device" to ctx.device,
                "users" to ctx.users,
            ).mapValues { (k, v) -> oneLine(v).take(ABOUT_MAX_CHARS.getValue(k)) }
            val result = client.start(about)
            return when (result) {
                is DiagClient.Result.Ok -> {
                    // Re-checked: the app may have been left during the server call.
                    if (!foreground) return LEFT_BEFORE_START
                    // File work and process start block, so they run on the IO dispatcher.
                    val started = withContext(Dispatchers.IO) { start(result.detail, about) }
                    if (started) null else "Couldn't start the log on this device."
                }
                DiagClient.Result.Refused -> "The support server didn't start a log. Try again."
                is DiagClient.Result.Failed -> result.message
            }
        } finally {
            starting.set(false)
        }
    }

    /** Send whatever has been recorded so far, without waiting for the app to close. */
    fun sendNow() {
        // Does nothing when no session is active or one is being sent.
        scope.launch { send("sent from Settings") }
    }

    /** The app left the foreground: an active session is sent. */
    fun onAppLeft() {
        // Set before the check, so a begin in progress sees it too.
        foreground = false
        if (state.value.active) scope.launch { send("left the app") }
    }

    /** The app is in the foreground again; sessions may begin. */
    fun onAppReturned() {
        foreground = true
    }

    /** Throw away what has been recorded and forget the code. */
    fun discard() {
        // The return leaves discard itself, so a discard while sending changes nothing.
        _state.update { s ->
            if (s.sending) return
            // Flip to idle atomically (and bump the id, so a send still running
            // drops its result), then clean up.
            State(id = ids.incrementAndGet(), message = "Logging stopped. The log was not sent.")
        }
        // Runs only after state is idle, so nothing restarts the capture meanwhile.
        stopRecording()
        deleteLogs()
        forgetSession()
    }

    private fun start(key: String, about: Map<String, String>): Boolean {
        val now = System.currentTimeMillis()
        lateinit var proc: Process
        val no: Int
        try {
            // Every change to [lock]-guarded state happens under the lock, so a running
            // pump or another start never sees half of it.
            synchronized(lock) {
                // Any earlier capture is torn down first; two pumps must never write to one file.
                logcat?.destroy()
                logcat = null
                runCatching { writer?.close() }
                // Under the lock, so the pump of the previous capture sees the new number at once.
                no = ++recordingNo
                dir.mkdirs()
                // Wipe any earlier session first, then verify it is gone: a delete that
                // fails must fail the start rather than merge the old run into this one.
                deleteLogs()
                if (current.exists() || previous.exists()) throw IOException("an earlier log could not be removed")
                writer = BufferedWriter(OutputStreamWriter(FileOutputStream(current), Charsets.UTF_8), 8192)
                writtenBytes = 0
                // The header is the first thing in session.log.
                write(header(now, about))
                // write() swallows its own IOExceptions and drops the writer on failure.
                if (writer == null) throw IOException("the log file could not be written")
                // -T 2000: begin with the most recent 2000 earlier lines.
                proc = ProcessBuilder(
                    "logcat", "-v", "time", "-T", "2000", "--pid", android.os.Process.myPid().toString(),
                )
                    .redirectErrorStream(true)
                    .start()
                logcat = proc
            }
        } catch (e: Exception) {
            // Leaves no half-made files or running process behind; prefs are not touched.
            stopRecording()
            deleteLogs()
            return false
        }
        // The code is stored only once logs exist, so a restart finds a key together with files.
        prefs.edit()
            .putString(PREF_KEY, key)
            .putLong(PREF_STARTED, now)
            .apply()
        DiagLog.setVerbose(true)
        val id = ids.incrementAndGet()
        _state.value = State(
            id = id, active = true, key = key, startedAtMs = now,
            recording = true, message = null,
        )
        // A daemon thread: the blocking read stays off coroutine threads and never keeps the
        // process alive.
        Thread({ pump(proc, no) }, "diag-logcat").apply { isDaemon = true }.start()
        if (!foreground) {
            // The app was left while the session started: send at once.
            scope.launch { send("left the app") }
        }
        // The hard session cap; the start-time check keeps it from ending a later session.
        scope.launch {
            delay(MAX_SESSION_MS)
            // A session sent or discarded meanwhile has a different state, so this does nothing.
            if (state.value.let { it.active && it.startedAtMs == now }) send("time limit")
        }
        return true
    }

    private fun pump(process: Process, no: Int) {
        try {
            process.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                reader.lineSequence().forEach { line ->
                    // Re-checked under the lock: a stopped or replaced capture writes nothing more.
                    synchronized(lock) {
                        // This return leaves pump itself, so a stopped or replaced capture never
                        // reaches endedEarly; use() still closes the reader.
                        if (logcat !== process) return
                        write(DiagRedactor.redact(line) + "\n")
                    }
                }
            }
        } catch (e: IOException) {
            // A read error ends the capture just like the end of its output.
        }
        // Reached when logcat's output ends or reading it fails.
        endedEarly("logcat stopped", no)
    }

    /** Ends recording when capture [no] stopped by itself, keeping what was recorded for sending. */
    private fun endedEarly(why: String, no: Int) {
        synchronized(lock) {
            // A newer start bumped recordingNo, or stopRecording already nulled logcat; either way
            // this capture was ended on purpose.
            if (no != recordingNo || logcat == null) return
            stopRecording()
            // A single attempt: a state that changed meanwhile is newer and stays.
            val s = _state.value
            if (s.recording) {
                _state.compareAndSet(
                    s,
                    s.copy(
                        recording = false,
                        message = "The log stopped early ($why). Send what was recorded, or stop.",
                    ),
                )
            }
        }
    }

    private fun write(text: String) {
        val w = writer ?: return
        try {
            w.write(text)
            writtenBytes += utf8Length(text)
            val now = System.currentTimeMillis()
            // Flushes only during a write; lines since the last flush stay buffered until the next
            // write or close.
            if (now - flushedAtMs >= 1_000) {
                w.flush()
                flushedAtMs = now
            }
            // Rolling keeps at most two files on disk, each about 3,000,000 bytes plus the last
            // write.
            if (writtenBytes >= MAX_FILE_BYTES) {
                w.close()
                previous.delete()
                // Thrown into the catch below, which drops the writer and ends the capture.
                if (!current.renameTo(previous)) throw IOException("the log could not be rolled")
                writer = BufferedWriter(OutputStreamWriter(FileOutputStream(current), Charsets.UTF_8), 8192)
                writtenBytes = 0
            }
        } catch (e: IOException) {
            runCatching { writer?.close() }
            writer = null
            // Captured now so the later call can only end this capture, not a newer one.
            val no = recordingNo
            scope.launch { endedEarly("the log file could not be written", no) }
        }
    }

    // Also called outside the pump, so all teardown takes the lock.
    private fun stopRecording() {
        synchronized(lock) {
            logcat?.destroy()
            logcat = null
            runCatching { writer?.close() }
            writer = null
        }
        DiagLog.setVerbose(false)
    }

    private suspend fun send(reason: String) {
        // Null when idle or already sending, so repeated triggers send once.
        val claimed = claimSend() ?: return
        stopRecording()
        fun tooBig() = "The log is too big to read on this device." +
            // A failed delete would make the next read throw again — say so here.
            (if (previous.delete()) " Its older half was dropped, so try sending again." else "")
        val bundle = try {
            withContext(Dispatchers.IO) { gzipLogs(reason) }
        } catch (e: Exception) {
            failed(claimed, "Couldn't read the log (${e.javaClass.simpleName}).")
            return
        } catch (e: OutOfMemoryError) {
            failed(claimed, tooBig())
            return
        }
        // The session may have been discarded or replaced while the read above ran.
        if (_state.value.id != claimed.id) return
        val fileName = "app=$appInfo device=${Build.MANUFACTURER} ${Build.MODEL} android=${Build.VERSION.RELEASE} reason=$reason"
        val result = client.upload(claimed.key, bundle, fileName)
        // Checked again after the upload, which can take long.
        if (_state.value.id != claimed.id) return
        _state.value = when (result) {
            is DiagClient.Result.Ok -> {
                // Only a successful send or a given-up code deletes the logs.
                finish()
                prefs.edit()
                    .putString(PREF_LAST_KEY, claimed.key)
                    .putLong(PREF_LAST_STARTED, claimed.startedAtMs)
                    .apply()
                _lastSent.value = Sent(claimed.key, claimed.startedAtMs)
                State(
                    message = "Log sent. Give support this code: ${DiagKey.display(claimed.key)}.",
                )
            }
            // Refused soon after the start: the server may not be ready for the code yet,
            // so the log is kept for another try. Later, the code is given up.
            DiagClient.Result.Refused -> {
                // Elapsed time outside 0 until 300,000 ms (5 min), including a negative value
                // after the clock moved back, counts as not settling and gives the code up.
                val settling = (System.currentTimeMillis() - claimed.startedAtMs) in 0 until NEW_KEY_SETTLE_MS
                if (settling) {
                    // Keeps id, key and logs on disk, so sendNow can retry.
                    claimed.copy(
                        recording = false,
                        sending = false,
                        message = "The support server isn't ready for this log yet. Try sending again in a minute.",
                    )
                } else {
                    finish()
                    State(
                        message = "The support code isn't accepted any more (it lasts 7 days and takes a few logs), so the log couldn't be sent this time. Start a new support log if support still needs one.",
                    )
                }
            }
            is DiagClient.Result.Failed -> claimed.copy(
                recording = false,
                sending = false,
                message = "Couldn't send the logs. ${result.message}",
            )
        }
    }

    /**
     * Flips an active session to "sending" and returns its state from before the flip;
     * null if there is nothing to send or one is sending.
     */
    private fun claimSend(): State? {
        var claimed: State? = null
        // update may retry the lambda; claimed always ends as the state that was actually flipped.
        _state.update { s ->
            if (!s.active || s.sending) return null
            claimed = s
            s.copy(recording = false, sending = true, message = null)
        }
        return claimed
    }

    /** Surface a send failure for [s], unless the session has moved on or was discarded.
     *  [s] keeps the key, so a retry still works. */
    private fun failed(s: State, message: String) {
        // A newer id means discard or a new session; its state stays.
        if (_state.value.id != s.id) return
        _state.value = s.copy(recording = false, sending = false, message = message)
    }

    /** Session over (sent or given up): delete the logs and forget the code. */
    private fun finish() {
        deleteLogs()
        forgetSession()
    }

    private fun forgetSession() {
        prefs.edit().remove(PREF_KEY).remove(PREF_STARTED).apply()
    }

    private fun deleteLogs() {
        current.delete()
        previous.delete()
    }

    /** Read and compress the rolling logs, dropping the oldest lines if they are still too big. */
    private fun gzipLogs(reason: String): ByteArray {
        val footer = "\n-- ended ${iso(System.currentTimeMillis())} ($reason)\n"
        val latest = if (current.exists()) current.readText() else ""
        // The older file comes first so lines stay in order.
        val history = (if (previous.exists()) previous.readText() else "") + latest
        val full = gzip(history + footer)
        // The full log fits: no lines are dropped.
        if (full.size <= MAX_UPLOAD_BYTES) return full

        // Binary-search the longest tail of the history that still fits, to within
        // FIT_STEP_CHARS characters.
        fun pack(text: String) = gzip("-- earlier lines dropped to fit\n" + text + footer)
        var lo = 0
        var hi = history.length
        // If even an empty tail is too big, only the marker line and footer are sent.
        var best = pack("")
        // Invariant: a tail of lo chars fits and a tail of hi chars does not. A 10,000,000-char
        // history needs about 9 rounds to get within 32,000 chars.
        while (hi - lo > FIT_STEP_CHARS) {
            val mid = (lo + hi) / 2
            val packed = pack(history.takeLast(mid))
            if (packed.size <= MAX_UPLOAD_BYTES) {
                lo = mid
                best = packed
            } else {
                hi = mid
            }
        }
        return best
    }

    // use() closes the GZIP stream before toByteArray(), so the gzip trailer is in the result.
    private fun gzip(text: String): ByteArray = ByteArrayOutputStream().also { bos ->
        GZIPOutputStream(bos).use { it.write(text.toByteArray(Charsets.UTF_8)) }
    }.toByteArray()

    private fun header(now: Long, about: Map<String, String>): String = buildString {
        appendLine("Tandem TV support log")
        appendLine("app: $appInfo")
        // The about fields were already made one line and capped in [begin].
        appendLine("reason: " + listOfNotNull(about["reason"], about["detail"]).filter { it.isNotBlank() }.joinToString(": "))
        appendLine("device id: " + (about["device"].orEmpty()))
        appendLine("accounts: " + (about["users"].orEmpty()))
        appendLine("device: ${Build.MANUFACTURER} ${Build.MODEL} (${Build.DEVICE}), Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        appendLine("started: ${iso(now)} (device time zone ${TimeZone.getDefault().id})")
        // Network in use at the start and the platform's downstream estimate; best-effort.
        runCatching {
            val cm = app.getSystemService(ConnectivityManager::class.java)!!
            val caps = cm.getNetworkCapabilities(cm.activeNetwork)
            val ifaces = listOf(
                NetworkCapabilities.TRANSPORT_WIFI to "Wi-Fi",
                NetworkCapabilities.TRANSPORT_ETHERNET to "Ethernet",
                NetworkCapabilities.TRANSPORT_CELLULAR to "cellular",
                NetworkCapabilities.TRANSPORT_VPN to "VPN",
            ).filter { caps?.hasTransport(it.first) == true }
                .joinToString(", ") { it.second }.ifBlank { "none" }
            // Without capabilities there is no estimate to show.
            val down = caps?.let { ", down ${it.linkDownstreamBandwidthKbps / 1000} Mbps estimated" }.orEmpty()
            appendLine("network: $ifaces$down")
        }
        // Memory at the start; best-effort.
        runCatching {
            val mi = ActivityManager.MemoryInfo()
            app.getSystemService(ActivityManager::class.java)!!.getMemoryInfo(mi)
            appendLine("memory: ${mi.availMem / MB} MB free of ${mi.totalMem / MB} MB${if (mi.lowMemory) " (low)" else ""}")
        }
        appendLine()
    }

    // A new formatter per call, since SimpleDateFormat is not thread-safe.
    private fun iso(ms: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(ms))

    private companion object {
        const val PREF_KEY = "key"
        const val PREF_STARTED = "startedAt"
        const val PREF_LAST_KEY = "lastKey"
        const val PREF_LAST_STARTED = "lastStartedAt"

        const val MB = 1024L * 1024

        /** Size at which the current log file is rolled over to the previous one. */
        const val MAX_FILE_BYTES = 3_000_000L

        /** Largest gzipped log that is sent. */
        const val MAX_UPLOAD_BYTES = 1_900_000

        /** [gzipLogs] narrows the fitting tail of the history to within this many chars. */
        const val FIT_STEP_CHARS = 32_000

        /** 3 h: the longest a session records before it is sent. */
        const val MAX_SESSION_MS = 3 * 60 * 60 * 1000L

        /** A refusal this soon after the start keeps the log for another try. */
        const val NEW_KEY_SETTLE_MS = 300_000L

        /** Returned by [begin] when the app is left before recording starts. */
        const val LEFT_BEFORE_START = "The app was left before the log started. Start it again."

        /** Length caps for each header field of a new session. */
        val ABOUT_MAX_CHARS = mapOf(
            "app" to 160,
            "reason" to 40,
            "detail" to 120,
            "device" to 64,
            "users" to 240,
        )

        const val RECENT_LINES = 2000
    }
}
