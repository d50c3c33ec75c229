package com.solrivia.app.data.provider

import android.util.Base64
import com.solrivia.app.core.Outcome
import com.solrivia.app.core.outcomeOf
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Resolves a provider code into the portal URL over HTTPS, then verifies the
 * resolver's signature over the code/portal binding against the pinned resolver
 * public key.
 *
 * Fails closed: a missing/invalid key, malformed signature, or resolver error
 * returns a failure rather than trusting an unverified portal.
 */
class SlugResolverClient(
    http: OkHttpClient,
    private val json: Json,
    private val resolverBase: String,
    resolverPubKeyB64: String,
) {
    private val http = http.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    private val slugRe = Regex("")

    /** Decoded resolver signing key; null when blank or unparseable, which disables resolving. */
    private val publicKey: PublicKey? = runCatching {
        if (resolverPubKeyB64.isBlank()) null
        else {
            val der = Base64.decode(resolverPubKeyB64, Base64.DEFAULT)
            KeyFactory.getInstance("").generatePublic(X509EncodedKeySpec(der))
        }
    }.getOrNull()

    /** Trims and lowercases [raw]; null if the result doesn't match the slug pattern. */
    fun normalizeSlug(raw: String): String? {
        val s = raw.trim().lowercase()
        if (!slugRe.matches(s)) return null
        return s
    }

    /** True when this build has a resolver URL + pinned key (i.e. provider codes enabled). */
    val isEnabled: Boolean get() = resolverBase.isNotBlank() && publicKey != null

    /** Canonical message the resolver signs: `ttv-slug-binding.v1\n<slug>\n<portal>`. */
    private fun bindingMessage(slug: String, portal: String): String =
        "ttv-slug-binding.v1\n$slug\n$portal"

    /** Verifies the signature over the binding; false on missing key or blank/invalid signature. */
    internal fun verifyBinding(slug: String, portal: String, sigB64: String): Boolean {
        val key = publicKey ?: return false
        if (sigB64.isBlank()) return false
        return runCatching {
            val sig = Base64.decode(sigB64, Base64.DEFAULT)
            val verifier = Signature.getInstance("")
            verifier.initVerify(key)
            verifier.update(bindingMessage(slug, portal).toByteArray(Charsets.UTF_8))
            verifier.verify(sig)
        }.getOrDefault(false)
    }

    /**
     * Resolve [slug] to a verified portal base URL.
     */
    suspend fun resolve(slug: String): Outcome<String> = outcomeOf {
        withContext(Dispatchers.IO) {
            // Disabled in this build (no usable pinned key).
            publicKey ?: throw IllegalStateException(
                "Provider codes aren't set up in this build"
            )
            val normalized = normalizeSlug(slug)
                ?: throw IllegalStateException("That doesn't look like a provider code")
            val base = resolverBase.trim().trimEnd(*charArrayOf())
            check(base.startsWith("https://")) { "Resolver is not configured" }

            val request = Request.Builder().url("$base$normalized").get().build()
            val (portal, sig) = http.newCall(request).execute().use { response ->
                val bodyText = response.peekBody(64_000L).string()
                if (response.code == 404) {
                    throw IllegalStateException("Provider code not recognized — check the first part")
                }
                if (!response.isSuccessful) {
                    throw IllegalStateException("Resolver error ${response.code}")
                }
                val body = json.decodeFromString(ResolveResponse.serializer(), bodyText)
                body.portal.trim() to body.sig.trim()
            }

            // Fail closed: a bad/missing/forged signature is a hard stop.
            if (!verifyBinding(normalized, portal, sig)) {
                throw IllegalStateException("Couldn't verify this provider — refusing to continue")
            }

            // Even a verified portal must be an https address without userinfo.
            val parsed = portal.toHttpUrlOrNull()
                ?: throw IllegalStateException("Provider returned an invalid portal address")
            check(parsed.scheme == "https") { "Provider portal must use https" }
            check(parsed.username.isEmpty() && parsed.password.isEmpty()) {
                "Provider portal address is not allowed"
            }
            portal.trimEnd(*charArrayOf())
        }
    }
}
