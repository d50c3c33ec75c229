package com.solrivia.app.data.cloudtv

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sets the CloudTV User-Agent on requests to the given [hosts] and to Akamai CDN hosts;
 * all other requests pass through unchanged.
 */
class UserAgentInterceptor(
    private val hosts: Set<String>,
    private val ua: String,
) : Interceptor {
    /**
     * Hosts match exactly or by the .akamaized.net suffix. header() replaces any existing
     * User-Agent instead of adding a second one.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val host = request.url.host
        return chain.proceed(
            if (host in hosts || host.endsWith(".akamaized.net")) request.newBuilder().header("User-Agent", ua).build() else request,
        )
    }
}
