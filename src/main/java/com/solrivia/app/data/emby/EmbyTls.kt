package com.solrivia.app.data.emby

import com.solrivia.app.data.accounts.EmbyAccount
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import okhttp3.CertificatePinner
import okhttp3.ConnectionPool
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okio.ByteString.Companion.decodeBase64

/**
 * Certificate pinning for a user's own Emby server: a server whose certificate the system does not
 * trust can be trusted by its leaf key (`sha256/…` pin) for one origin only.
 */
object EmbyTls {
    /** The pin the account stores, or null unless both its origin and pin are set. */
    fun trustFor(account: EmbyAccount?): EmbyCertTrust? {
        val origin = account?.trustedCertOrigin ?: return null
        val pin = account.trustedCertPin ?: return null
        return EmbyCertTrust(origin, pin)
    }

    /** `scheme://host:port`, with the port always written, so the same server compares equal. */
    fun origin(url: HttpUrl): String = "${url.scheme}://${url.host}:${url.port}"

    /** [origin] of a URL string; a string that isn't an http(s) URL stands for itself. */
    fun origin(url: String): String = url.toHttpUrlOrNull()?.let(::origin) ?: url.trim().lowercase()

    /** OkHttp's `sha256/<base64>` pin of the leaf's public key. */
    fun pinOf(cert: X509Certificate): String = CertificatePinner.pin(cert)

    /** The pin's SHA-256 as colon-separated upper-case hex, for showing to the user. */
    fun fingerprint(pin: String): String =
        pin.removePrefix("sha256/").decodeBase64()
            ?.hex()
            ?.uppercase()
            ?.chunked(2)
            ?.joinToString(":")
            ?: pin

    /** Whether [e], or anything in its cause chain, is a failed certificate or handshake check. */
    fun isCertificateFailure(e: Throwable): Boolean =
        generateSequence(e) { it.cause.takeIf { c -> c !== it } }
            .take(16)
            .any {
                it is SSLHandshakeException || it is SSLPeerUnverifiedException ||
                    it is CertificateException || it is CertPathValidatorException
            }

    /**
     * Reads the leaf certificate [serverUrl] presents, without trusting it: the handshake accepts
     * any chain so the details can be shown to the user, and nothing is sent over it.
     */
    @Throws(IOException::class, KeyManagementException::class, NoSuchAlgorithmException::class)
    fun inspect(serverUrl: String): EmbyCertInfo {
        val url = serverUrl.toHttpUrlOrNull() ?: throw IOException("Not a server address")
        val context = SSLContext.getInstance("TLS")
        context.init(null, arrayOf(AcceptAnyForInspection), null)
        // Connected first so a silent host fails within the timeout rather than the system's.
        val plain = Socket().apply { connect(InetSocketAddress(url.host, url.port), 10_000) }
        val socket = context.socketFactory.createSocket(plain, url.host, url.port, true) as SSLSocket
        val leaf = socket.use {
            it.soTimeout = 10_000
            it.startHandshake()
            it.session.peerCertificates.firstOrNull() as? X509Certificate
        } ?: throw IOException("The server sent no certificate")
        return EmbyCertInfo(
            origin = origin(url),
            subject = leaf.subjectX500Principal.name,
            issuer = leaf.issuerX500Principal.name,
            notAfter = leaf.notAfter,
            pin = pinOf(leaf),
        )
    }

    /**
     * A client for [trust]'s origin that accepts exactly the pinned leaf key, checked again by
     * [PinnedHostnameVerifier]. It has its own connection pool, so dropping the trust can evict
     * the connections made under it.
     */
    fun pinnedClient(strict: OkHttpClient, trust: EmbyCertTrust): OkHttpClient {
        val tm = PinnedTrustManager(trust.pin)
        val context = SSLContext.getInstance("TLS")
        context.init(null, arrayOf(tm), null)
        return strict.newBuilder()
            .connectionPool(ConnectionPool())
            .sslSocketFactory(context.socketFactory, tm)
            .hostnameVerifier(PinnedHostnameVerifier(trust))
            .build()
    }

    /** Accepts a chain only when its leaf carries [pin]. */
    private class PinnedTrustManager(private val pin: String) : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) =
            throw CertificateException("Client certificates are not used")

        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
            val leaf = chain.firstOrNull() ?: throw CertificateException("Empty certificate chain")
            if (pinOf(leaf) != pin) throw CertificateException("Certificate does not match the trusted pin")
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    /** Lets [inspect] finish a handshake with any certificate; used for nothing else. */
    private object AcceptAnyForInspection : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = Unit

        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) = Unit

        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }
}
