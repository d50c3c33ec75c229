package com.solrivia.app.data.emby

import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLSession

/**
 * Hostname verifier for a pinned Emby server: accepts only the host of the pinned origin,
 * and only when the peer's leaf certificate matches the pin.
 */
class PinnedHostnameVerifier(private val trust: EmbyCertTrust) : HostnameVerifier {

    /** Host part of the pinned origin, without scheme and port. */
    private val host: String = trust.origin.removePrefix("https://").substringBeforeLast(':')

    /**
     * Rejects unless both host and leaf pin match; an unreadable or non-X.509 peer certificate
     * also rejects.
     */
    override fun verify(hostname: String, session: SSLSession): Boolean {
        // (a) Peer host must be the pinned origin's host.
        if (hostname.lowercase() != host) return false

        // (b) The leaf's pin must match, so this class is safe on its own.
        val leaf = runCatching { session.peerCertificates.firstOrNull() as? X509Certificate }.getOrNull()
            ?: return false
        // Only the leaf is pinned; intermediates are not checked here.
        return EmbyTls.pinOf(leaf) == trust.pin
    }
}
