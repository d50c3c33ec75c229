package com.solrivia.app.data.emby

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The app's HTTP [Call.Factory]: requests to the origin of the current [trust] go through a
 * pinned client, everything else through the strict one.
 */
class EmbyHttp(private val strict: OkHttpClient) : Call.Factory {
    @Volatile private var current: Pair<EmbyCertTrust, OkHttpClient>? = null

    var trust: EmbyCertTrust?
        get() = current?.first
        /**
         * Synchronized so concurrent sets don't interleave; the volatile pair swaps trust and
         * client together, so lock-free readers never see them mismatched.
         */
        @Synchronized set(value) {
            if (current?.first == value) return
            val old = current
            current = value?.let { it to EmbyTls.pinnedClient(strict, it) }
            // a retrusted origin must not be dialled over the previous cert's idle connections
            old?.second?.connectionPool?.evictAll()
        }

    /**
     * The client [trust] demands, reusing the current pinned client when its trust matches.
     */
    fun clientFor(trust: EmbyCertTrust?): OkHttpClient = when (trust) {
        null -> strict
        else -> current?.takeIf { it.first == trust }?.second ?: EmbyTls.pinnedClient(strict, trust)
    }

    override fun newCall(request: Request): Call {
        // Read once so the origin check and the chosen client come from the same pair.
        val now = current
        return (if (now != null && EmbyTls.origin(request.url) == now.first.origin) now.second else strict)
            .newCall(request)
    }
}
