package com.solrivia.app.data.xtream

import com.solrivia.app.data.diag.DiagLog
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InterruptedIOException
import java.net.Inet4Address
import java.net.InetAddress
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.asResponseBody
import okio.Buffer
import okio.ForwardingSource
import okio.buffer
import kotlin.text.Charsets
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Works around a block that filters panel traffic by hostname.
 *
 * When a plain-http request to a panel host comes back as an HTML block page, the same request is
 * retried against the host's IP address. An IP that answers cleanly is pinned for that host and
 * used first on later requests; a pin is dropped as soon as it fails, serves a block page, or its
 * body breaks off mid-read (see [evictPinOnReadFailure]).
 */
class PanelIpBypass(
    /** Upper bound on how long a request waits for the saved lines to arrive before giving up. */
    private val hostsWaitMs: Long = 3_000,
    private val log: (String) -> Unit = { runCatching { DiagLog.d(LOG_TAG, it) } },
    private val nowMs: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    private val coverLock = Any()

    /** Released by the first write of [panelHosts], unblocking requests that arrived before it. */
    private val hostsLoaded = CountDownLatch(1)

    /** Set true the first time the lines fail to arrive within [hostsWaitMs]; fail-open from then on. */
    @Volatile private var gaveUpWaiting = false

    /** Panel hostnames, fed from the saved lines; the first write wakes every waiting request. */
    @Volatile
    var panelHosts: Set<String> = emptySet()
        set(value) =
            synchronized(coverLock) {
                val removed = field - value
                field = value
                hostsLoaded.countDown() // first write wakes every request stuck in awaitSavedLines()
                // A removed line must not keep its verified pass (see VERIFIED_GRACE_MS).
                removed.forEach(verifiedUntil::remove)
            }

    /**
     * Refcounted hostnames that have a [covering] call currently in flight. They count as panel
     * hosts meanwhile, so a call that races the first load of [panelHosts] is still treated as
     * panel traffic.
     */
    private val signInHosts = ConcurrentHashMap<String, Int>()

    /**
     * Hostnames whose last [covering] call completed without throwing, mapped to the [nowMs]
     * deadline until which they still count as panel hosts — see [VERIFIED_GRACE_MS].
     */
    private val verifiedUntil = ConcurrentHashMap<String, Long>()

    /** Panel hostname → IP literal, learned from the first clean bypass response seen for it. */
    private val ipForHost = ConcurrentHashMap<String, String>()

    /** The IP already pinned for [host], if any. */
    internal fun pinnedIp(host: String): String? = ipForHost[host]

    /**
     * Wraps [base] so that lookups for panel hosts list IPv4 answers first. Waits briefly for the
     * saved lines (see [awaitSavedLines]) so the reordering is not skipped by a race with app
     * startup; if they never arrive, every answer is reordered.
     */
    fun dns(base: Dns = Dns.SYSTEM): Dns = object : Dns {
        override fun lookup(hostname: String): List<InetAddress> {
            val awaited = awaitSavedLines() // outside any lock — may block seconds on cold start
            val resolved = base.lookup(hostname)
            if (awaited && !isPanelHost(hostname.lowercase(Locale.ROOT))) return resolved
            // Move the IPv4 answers ahead of the IPv6 ones.
            return resolved.sortedBy { it !is Inet4Address }
        }
    }

    /**
     * True once the lines are known; false after giving up waiting, so a broken saved-lines source
     * can never make every request hang.
     */
    private fun awaitSavedLines(): Boolean {
        if (hostsLoaded.count == 0L) return true
        if (gaveUpWaiting) return false
        val loaded =
            try {
                hostsLoaded.await(hostsWaitMs, TimeUnit.MILLISECONDS)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                // Surface the interrupt as the I/O interruption OkHttp expects from a lookup.
                throw InterruptedIOException("interrupted while waiting for the saved lines")
            }
        if (!loaded) {
            gaveUpWaiting = true
        }
        return loaded
    }

    /** Saved panel host, host with a [covering] call in flight, or host still inside its verified pass. */
    private fun isPanelHost(host: String): Boolean {
        if (host in panelHosts || signInHosts.containsKey(host)) return true
        val deadline = verifiedUntil[host] ?: return false
        if (nowMs() < deadline) return true
        verifiedUntil.remove(host, deadline) // expired pass
        return false
    }

    /**
     * Brackets a **credential-carrying** call so that [server]'s host counts as a panel host while
     * [block] runs. The refcount keeps overlapping calls on the same host from unregistering it early.
     *
     * On success the host's verified pass opens for [VERIFIED_GRACE_MS]. On failure the host's pin
     * is dropped unless the host still counts as a panel host.
     */
    suspend fun <T> covering(
        server: String,
        block: suspend () -> T,
    ): T {
        val host = server.toHttpUrlOrNull()?.host ?: return block()
        synchronized(coverLock) { signInHosts.merge(host, 1, Int::plus) }
        var verified = false
        try {
            val result = block() // may suspend; monitor not held across it
            verified = true
            return result
        } finally {
            synchronized(coverLock) {
                signInHosts.computeIfPresent(host) { _, n -> if (n > 1) n - 1 else null }
                if (verified) {
                    // Stamp under the same lock as the unregister so no reader can observe
                    // "verified" without the expiry it needs to ever lapse.
                    verifiedUntil[host] = nowMs() + VERIFIED_GRACE_MS
                } else if (!isPanelHost(host)) {
                    // Not verified and no longer a panel host: drop the pin so one bad IP cannot
                    // blanket the host forever.
                    ipForHost.remove(host)
                }
            }
        }
    }

    /** Inner interceptor: recover a blocked panel request by fronting its stored IP. */
    fun interceptor(): Interceptor = Interceptor { chain ->
        val req = chain.request()
        val host = req.url.host.lowercase(Locale.ROOT)
        // Scope strictly to panel traffic, and never touch https (IPs can't present its certs).
        if (req.url.scheme != "http" || !isPanelHost(host)) return@Interceptor chain.proceed(req)

        // (2) Warm path: fast-path straight to a clean IP we already have for this host.
        ipForHost[host]?.let { ip ->
            rewriteHost(req, ip)?.let { ipReq ->
                val pinnedResp = try {
                    chain.proceed(ipReq)
                } catch (e: IOException) {
                    ipForHost.remove(host, ip) // stale/unreachable IP — drop it, fall through
                    null
                }
                if (pinnedResp != null) {
                    // Signal is the *body*, not the status: a block page can carry 200.
                    if (!looksLikeHtmlBlock(pinnedResp)) {
                        return@Interceptor evictPinOnReadFailure(pinnedResp, host, ip)
                    }
                    ipForHost.remove(host, ip) // the pinned IP is blocked too — drop it, fall through
                    pinnedResp.close()
                }
            }
        }

        val primary = chain.proceed(req)
        if (!looksLikeHtmlBlock(primary)) return@Interceptor primary // clean hostname response — nothing to do
        log("block page from $host: ${describe(primary)}")
        primary.close()

        // (1) Sniffing path: the hostname is blocked, so ask the system resolver for the host's IP.
        // If it can't answer, the request simply passes through.
        val ip = resolveIp(host)
        if (ip == null) {
            log("no IP for $host, bypass not tried")
        } else {
            rewriteHost(req, ip)?.let { v6Frag ->
                val ipResp = try {
                    chain.proceed(v6Frag)
                } catch (e: IOException) {
                    log("IP retry for $host via $ip failed: ${e.javaClass.simpleName}")
                    return@let null
                }
                if (isCleanBypass(ipResp)) {
                    ipForHost[host] = ip
                    log("panel-ip bypass active: $host (hostname blocked; using its IP)")
                    // A pin whose body dies on a later read must drop like one that failed at send().
                    return@Interceptor evictPinOnReadFailure(ipResp, host, ip)
                } else {
                    log("IP retry for $host via $ip did not clear the block: ${describe(ipResp)}")
                    ipResp.close() // still blocked by IP too — accept the block page
                }
            }
        }
        chain.proceed(req) // the unmodified request
    }

    /** Status plus what the server actually claimed to be, for the block diagnosis. Never the URL. */
    private fun describe(resp: Response): String {
        val head = head(resp)
        val title =
            head?.let(TITLE::find)?.groupValues?.get(1)?.replace(WHITESPACE, " ")?.trim()?.take(80)
        return buildString {
            append("HTTP ").append(resp.code)
            resp.header("Server")?.let { append(", server ").append(it.take(40)) }
            append(if (!title.isNullOrEmpty()) ", title \"$title\"" else ", no title")
        }
    }

    /** The same request with its URL host swapped for [ip]; null if the URL can't be rebuilt. */
    private fun rewriteHost(
        req: Request,
        ip: String,
    ): Request? = runCatching {
        req.newBuilder().url(req.url.newBuilder().host(ip).build()).build()
    }.getOrNull()

    /**
     * A clean bypass: a 2xx whose head is readable, non-empty and not an HTML page. The caller
     * still closes a non-bypass.
     */
    private fun isCleanBypass(resp: Response): Boolean {
        if (!resp.isSuccessful) return false
        val head = head(resp)?.trimStart() ?: return false // unreadable body → not usable
        if (head.isEmpty()) return false
        val h = head.lowercase(Locale.ROOT)
        return !(h.startsWith("<") && ("<html" in h || "<!doctype html" in h || "<body" in h))
    }

    /**
     * True only when the (peeked, non-consuming) body looks like an HTML block/challenge page.
     * Fail-open: an unreadable body is never treated as a block.
     */
    private fun looksLikeHtmlBlock(resp: Response): Boolean {
        val h = head(resp)?.trimStart()?.lowercase(Locale.ROOT) ?: return false
        return h.startsWith("<") && ("<html" in h || "<!doctype html" in h || "<body" in h)
    }

    /** A peeked, non-consuming, bounded decoded head; null when the body can't be read. */
    private fun head(resp: Response): String? = runCatching {
        var raw = resp.peekBody(HEAD_BYTES).bytes()
        // A head that still starts with the gzip magic is inflated so it can be classified.
        if (raw.size >= 2 && raw[0] == 0x1f.toByte() && raw[1] == 0x8b.toByte()) {
            raw = inflatedPrefix(raw)
        }
        String(raw, Charsets.UTF_8)
    }.getOrNull()

    /**
     * The decodable front of a gzip blob, inflated up to about [HEAD_BYTES]. Detection works off a
     * prefix, so whatever was inflated before the stream ended or failed is kept.
     */
    private fun inflatedPrefix(gz: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        try {
            GZIPInputStream(gz.inputStream()).use { stream ->
                val buf = ByteArray(2048)
                while (out.size() < HEAD_BYTES) {
                    val n = stream.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                }
            }
        } catch (e: IOException) {
            // A cut-short stream throws; the bytes that arrived are still the head.
        }
        return out.toByteArray()
    }

    /** Wraps a bypass response's body so that a read failure evicts the [ip] pinned for [host]. */
    private fun evictPinOnReadFailure(
        resp: Response,
        host: String,
        ip: String,
    ): Response {
        val body = resp.body ?: return resp
        val inner = body.source()
        val guarded = object : ForwardingSource(inner) {
            override fun read(sink: Buffer, byteCount: Long): Long {
                try {
                    return super.read(sink, byteCount)
                } catch (e: IOException) {
                    ipForHost.remove(host, ip)
                    throw e
                }
            }
        }
        return resp.newBuilder().body(
            guarded.buffer().asResponseBody(body.contentType(), body.contentLength())
        ).build()
    }

    /** System resolve, preferring an IPv4 address. Null if the host can't be resolved. */
    private fun resolveIp(host: String): String? = runCatching {
        val addrs = InetAddress.getAllByName(host)
        (addrs.firstOrNull { it is Inet4Address } ?: addrs.firstOrNull())?.hostAddress
    }.getOrNull()

    companion object {
        /** How long a host keeps counting as a panel host after a [covering] call on it succeeds. */
        const val VERIFIED_GRACE_MS = 120_000L

        private const val LOG_TAG = "LiveEngine"

        private val TITLE = Regex("<title[^>]*>([^<]*)", RegexOption.IGNORE_CASE)
        private val WHITESPACE = Regex("\\s+")

        /** How many body bytes are peeked to classify a response. */
        private const val HEAD_BYTES = 2048L
    }
}
