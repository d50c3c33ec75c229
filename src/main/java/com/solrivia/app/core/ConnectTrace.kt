package com.solrivia.app.core

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.Collections
import javax.net.ssl.SSLException
import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.Protocol

/**
 * Records, per call, which addresses OkHttp tried during the connect phase and how each ended.
 * The data is kept in memory only.
 *
 * Results per address:
 * - "reused": the call acquired a pooled connection without opening a socket.
 * - "connected": a fresh socket reached the address.
 * - "connect failed": the connect failed before TLS started.
 * - "TLS failed": the connect failed after TLS started, or with an SSLException.
 *
 * An attempt without a result is shown as "TLS unfinished" or "connect unfinished",
 * depending on whether secureConnectStart has fired for it.
 */
class ConnectTrace : EventListener.Factory {

    /** One entry per address that actually came into play during a call. */
    class Attempt(val address: String) {
        @Volatile var result: String? = null

        /** secureConnectStart has fired for this socket. */
        @Volatile var tlsStarted = false
    }

    /**
     * A live watch for calls on an exact host. Each call keeps its own attempt list, which
     * [describe] reads per call. Once more than [MAX_CALLS_PER_WATCH] calls are held, one
     * of them is dropped and the trace is marked incomplete.
     */
    inner class Watch internal constructor(internal val host: String) : AutoCloseable {
        /**
         * Guarded by the lock on watches: record only runs inside callStart's
         * synchronized(watches) block, and describe copies the deque under that same lock.
         */
        private val calls = ArrayDeque<List<Attempt>>()
        private var dropped = false

        internal fun record(attempts: List<Attempt>) {
            calls.addLast(attempts)
            if (calls.size > MAX_CALLS_PER_WATCH) {
                // Drop the oldest call whose attempts all succeeded; if there is none,
                // drop the newest call instead.
                val victim = calls.indexOfFirst { call ->
                    synchronized(call) {
                        // Each call list is a synchronized list that locks on itself, so iterating
                        // it needs this block. A call with no attempts is never picked.
                        call.isNotEmpty() && call.all { it.result in OK_RESULTS }
                    }
                }
                // When no held call is all-successful, the call just added is dropped. Each newer
                // call is then discarded until some held call ends with only ok results.
                calls.removeAt(if (victim >= 0) victim else calls.lastIndex)
                dropped = true
            }
        }

        /** "host:port result, host:port result, ..." */
        fun describe(): String {
            val (recorded, trimmed) = synchronized(watches) { calls.toList() to dropped }
            val attempts = recorded.flatMap { call ->
                synchronized(call) {
                    // Unfinished attempts are labelled from tlsStarted at read time. The distinct
                    // below collapses identical entries across calls.
                    call.map { it.address + " " + (it.result ?: inProgress(it)) }
                }
            }.distinct().joinToString(", ")
            // A cap can trim evidence before anyone reads it; say so rather than present
            // a partial list as the whole story.
            return if (trimmed) {
                if (attempts.isEmpty()) "trace incomplete" else "$attempts (trace incomplete)"
            } else attempts.ifEmpty { "no address" }
        }

        override fun close() {
            synchronized(watches) {
                // A second close finds nothing to remove, so closing twice does nothing.
                val list = watches[host] ?: return
                list.remove(this)
                if (list.isEmpty()) watches.remove(host)
            }
        }
    }

    private val watches = HashMap<String, MutableList<Watch>>()

    /** Starts recording calls on [host]; call close() on the watch once you stop looking. */
    fun watch(host: String): Watch {
        // Stored lowercase to match the lowercased request host in create.
        val watch = Watch(host.lowercase())
        synchronized(watches) { watches.getOrPut(watch.host) { mutableListOf() }.add(watch) }
        return watch
    }

    override fun create(call: Call): EventListener = object : EventListener() {
        private val host = call.request().url.host.lowercase()
        // Its own monitor is the lock used by the explicit synchronized(attempts) blocks and by
        // the watch readers.
        private val attempts = Collections.synchronizedList(mutableListOf<Attempt>())

        // Watches are looked up when the call starts, so a watch opened after that misses the call.
        override fun callStart(call: Call) {
            // Every matching watch holds this same list object, so attempts added later still
            // appear in describe.
            synchronized(watches) { watches[host]?.forEach { it.record(attempts) } }
        }

        override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
            // A failed route is followed by connectStart for the next one.
            attempts.add(Attempt(label(inetSocketAddress)))
        }

        override fun secureConnectStart(call: Call) = synchronized(attempts) {
            // This event carries no address, so the newest attempt without a result is taken as
            // the one starting TLS.
            attempts.lastOrNull { it.result == null }?.tlsStarted = true
        }

        override fun connectEnd(
            call: Call,
            inetSocketAddress: InetSocketAddress,
            proxy: Proxy,
            protocol: Protocol?,
        ) = mark(inetSocketAddress, "connected")

        override fun connectFailed(
            call: Call,
            inetSocketAddress: InetSocketAddress,
            proxy: Proxy,
            protocol: Protocol?,
            ioe: IOException,
        ) {
            // A failure after secureConnectStart, or an SSLException, counts as a TLS failure.
            val address = label(inetSocketAddress)
            synchronized(attempts) {
                // The newest unfinished attempt at this address is the one that failed.
                attempts.lastOrNull { it.address == address && it.result == null }?.let {
                    it.result = if (it.tlsStarted || ioe is SSLException) "TLS failed" else "connect failed"
                }
            }
        }

        override fun connectionAcquired(call: Call, connection: Connection) {
            val address = label(connection.route().socketAddress)
            synchronized(attempts) {
                // A freshly connected address also reaches this event; the check keeps it from
                // gaining a second "reused" entry.
                if (attempts.none { it.address == address }) {
                    attempts.add(Attempt(address).apply { result = "reused" })
                }
            }
        }

        private fun mark(address: InetSocketAddress, result: String) {
            val address = label(address)
            synchronized(attempts) {
                attempts.lastOrNull { it.address == address && it.result == null }?.result = result
            }
        }
    }

    private fun inProgress(attempt: Attempt) = if (attempt.tlsStarted) "TLS unfinished" else "connect unfinished"

    private fun label(inetSocketAddress: InetSocketAddress): String {
        // address is null for an unresolved socket address, and hostString then gives the name as
        // given. IPv6 literals get brackets so the port stays separable.
        val ip = inetSocketAddress.address?.hostAddress ?: inetSocketAddress.hostString
        val port = inetSocketAddress.port
        return if (ip.contains(':')) "[$ip]:$port" else "$ip:$port"
    }

    private companion object {
        const val MAX_CALLS_PER_WATCH = 256
        val OK_RESULTS = setOf("connected", "reused")
    }
}
