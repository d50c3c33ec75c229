/*
 * Checks PinnedHostnameVerifier with an EmbyCertTrust built from a server URL and the pin that
 * EmbyTls.pinOf computes for the certificate parsed from PEM. A dynamic proxy implements
 * SSLSession and returns whatever peer chain a test supplies.
 */
package com.solrivia.app.data.emby

import java.io.ByteArrayInputStream
import java.lang.reflect.Proxy
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSession
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PinnedHostnameVerifierTest {
    private val leaf = CertificateFactory.getInstance("X.509")
        .generateCertificate(ByteArrayInputStream(PEM.toByteArray())) as X509Certificate
    private val trust = EmbyCertTrust("https://emby.home.lan:8920", EmbyTls.pinOf(leaf))

    /** An SSLSession that only answers getPeerCertificates. */
    private fun session(peer: () -> Array<java.security.cert.Certificate>): SSLSession =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SSLSession::class.java)) { _, m, _ ->
            if (m.name == "getPeerCertificates") peer() else null
        } as SSLSession

    @Test
    fun acceptsOnlyThePinnedHostWithThePinnedLeaf() {
        val verifier = PinnedHostnameVerifier(trust)
        // The host is compared without regard to case, and a different host with the same leaf is
        // refused.
        assertTrue(verifier.verify("EMBY.home.lan", session { arrayOf(leaf) }))
        assertFalse(verifier.verify("other.home.lan", session { arrayOf(leaf) }))
        // When only the pin is swapped for another value, the same host and leaf fail, so the
        // leaf's pin is checked as well as the host.
        val otherPin = PinnedHostnameVerifier(trust.copy(pin = "sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA="))
        assertFalse(otherPin.verify("emby.home.lan", session { arrayOf(leaf) }))
        // A session that throws SSLPeerUnverifiedException for its peers yields false rather than
        // an exception.
        assertFalse(verifier.verify("emby.home.lan", session { throw SSLPeerUnverifiedException("none") }))
    }

    private companion object {
        const val PEM = """-----BEGIN CERTIFICATE-----
MIIBhzCCAS2gAwIBAgIUMijVC7tYPgfIN5UJrSmxOXGAhCswCgYIKoZIzj0EAwIw
GDEWMBQGA1UEAwwNZW1ieS5ob21lLmxhbjAgFw0yNjEyMTYxNzUwMTFaGA8yMTI2
MTEyMjE3NTAxMVowGDEWMBQGA1UEAwwNZW1ieS5ob21lLmxhbjBZMBMGByqGSM49
AgEGCCqGSM49AwEHA0IABIbWt2NNE0LP0iVSKqppDm/nKumAtvJyZzj7hf7qEOrk
YWIt7qjFPwWukveKNe7x25C7Od69XPI8tgKfHcY14tejUzBRMB0GA1UdDgQWBBTz
+DsQdHhWlOnY630ZZzwk+d9vWjAfBgNVHSMEGDAWgBTz+DsQdHhWlOnY630ZZzwk
+d9vWjAPBgNVHRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0gAMEUCIHt4FMumND8b
txYiTpCNFJdwVFc9ckmxwEo1ED3a46tXAiEA9SI669BGCPZfsrsQDpBPlEQ9AjRS
+aMdMFQc0pGZhPY=
-----END CERTIFICATE-----
"""
    }
}
