/*
 * Sends pairing and refresh requests as JSON POSTs to a portal's device-pair endpoint and returns
 * each reply as an Outcome. Both pair and refresh go through post. It normalizes the address and
 * rejects anything not https. On a failed status it throws a PortalHttpException whose message
 * comes from the caller's status table, and refresh also checks a 401 body for the revoked flag.
 * syncOf and brandingOf decode the optional sections of a successful response afterwards.
 */
package com.solrivia.app.data.provider

import com.solrivia.app.core.Outcome
import com.solrivia.app.core.outcomeOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The device half of the pairing handshake: exchanges a pairing code (or a stored device refresh
 * token) with the portal's /api/v1/device-pair endpoint.
 * https-only and redirects refused, since the pairing response carries credentials.
 */
class ProviderPairClient(
    http: OkHttpClient,
    private val json: Json,
) {
    // Redirects and connection-failure retries are disabled for the pairing calls.
    private val http: OkHttpClient = http.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .build()

    /**
     * Returns null both when sync is absent and when it fails to decode, so callers cannot tell
     * the two apart.
     */
    fun syncOf(r: PairResponse): PairSync? =
        r.sync?.let { runCatching { json.decodeFromJsonElement(PairSync.serializer(), it) }.getOrNull() }

    /**
     * Same pattern as syncOf: a malformed branding section yields null instead of failing the
     * whole pairing.
     */
    fun brandingOf(r: PairResponse): PairBranding? =
        r.branding?.let { runCatching { json.decodeFromJsonElement(PairBranding.serializer(), it) }.getOrNull() }

    /** Trim, strip trailing slashes, assume https:// when no scheme is given. */
    fun normalizePortal(input: String): String {
        var s = input.trim().trimEnd('/')
        if (!s.startsWith("http://") && !s.startsWith("https://")) s = "https://$s"
        return s
    }

    /**
     * The code is trimmed before sending; only 404 and 429 get specific messages, and any other
     * failing status reads "Portal error" plus the number.
     */
    suspend fun pair(portalBase: String, code: String, device: PairDeviceInfo): Outcome<PairResponse> =
        post(
            portalBase = portalBase,
            payload = json.encodeToString(PairRequest(code = code.trim(), device = device)),
            failure = { status ->
                when (status) {
                    404 -> "Code not recognized (expired or already used)"
                    429 -> "Too many attempts, wait a minute and retry"
                    else -> "Portal error $status"
                }
            },
        )

    /**
     * Only this call sets readRevoked, so a 401 whose body marks the device revoked gets
     * REVOKED_MESSAGE instead of the 401 text below.
     */
    suspend fun refresh(portalBase: String, refreshToken: String, device: PairDeviceInfo): Outcome<PairResponse> =
        post(
            portalBase = portalBase,
            payload = json.encodeToString(PairRefreshRequest(refreshToken = refreshToken, device = device)),
            readRevoked = true,
            failure = { status ->
                when (status) {
                    400 -> "Your provider's portal can't add services to this device yet. Enter a new code from your provider."
                    401 -> "Your provider no longer recognizes this device. Enter a new code from your provider."
                    403 -> "Your provider account is not active. Contact your provider."
                    404 -> "Your provider has no services for this account right now"
                    429 -> "Too many attempts, wait a minute and retry"
                    else -> "Portal error $status"
                }
            },
        )

    /**
     * A 401 whose body is a JSON object carrying a non-string `"revoked": true` marks the device
     * as removed by the provider.
     */
    internal fun revokedIn(status: Int, body: String): Boolean {
        if (status != 401) return false
        // A parse failure or a non-object body counts as not revoked, and a string "true" does not
        // match because isString must be false.
        return runCatching { (json.parseToJsonElement(body) as? JsonObject)?.get("revoked") }
            .getOrNull()
            ?.let { it is JsonPrimitive && !it.isString && it.booleanOrNull == true }
            ?: false
    }

    private suspend fun post(
        portalBase: String,
        payload: String,
        readRevoked: Boolean = false,
        failure: (Int) -> String,
    ): Outcome<PairResponse> = outcomeOf {
        // The https check, the blocking execute and JSON decoding all run on the IO dispatcher,
        // and any exception they throw propagates into outcomeOf.
        withContext(Dispatchers.IO) {
            val base = normalizePortal(portalBase)
            check(base.startsWith("https://")) {
                "Portal address must use https (the pairing response carries credentials)"
            }
            val request = Request.Builder()
                .url("$base/api/v1/device-pair")
                .post(payload.toRequestBody("application/json".toMediaType()))
                .build()
            http.newCall(request).execute().use { response ->
                val body = response.peekBody(1_000_000).string()
                if (!response.isSuccessful) {
                    // The revoked message replaces the caller's text, but the exception still
                    // carries the real status code.
                    val revoked = readRevoked && revokedIn(response.code, body)
                    throw PortalHttpException(
                        status = response.code,
                        message = if (revoked) REVOKED_MESSAGE else failure(response.code),
                        revoked = revoked,
                    )
                }
                json.decodeFromString<PairResponse>(body)
            }
        }
    }

    companion object {
        const val REVOKED_MESSAGE = "Your provider removed this device. Enter a new code from your provider."
    }
}
