package com.solrivia.app.data.cloudtv

import com.solrivia.app.core.CredentialsRejectedException
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * CloudTV user-object client.
 *
 * The encrypted handshake (encrypt → login → encrypt → getfile) resolves the
 * subscriber account record, which carries the product payload and the saved
 * profiles:
 *  - `products.productid`   : the subscriber's product id
 *  - `profiles[]`           : saved profile objects
 *
 * The record is keyed on the customer IMS. Credentials are caller-supplied and
 * never logged.
 */
class CloudTvUserObject(
    private val http: OkHttpClient,
    private val json: Json,
) {
    /** current unix time in seconds (the portal's `time=` param). */
    private fun nowSec(): Long = System.currentTimeMillis() / 1000

    /** `/{ims}/customers/<id segments>/<password>.json` — the credential-derived path. */
    private fun customerPath(ims: String, userId: String, password: String): String =
        "/$ims/customers/${alnum(userId).toCharArray().joinToString("/")}/${alnum(password)}.json"

    /**
     * Runs the four-request handshake and returns the decoded subscriber record.
     * @throws IllegalArgumentException when any credential is blank.
     * @throws CredentialsRejectedException when a handshake step returns no CID;
     *   network [IOException]s propagate to the caller.
     */
    suspend fun fetch(ims: String, userId: String, password: String): JsonObject =
        withContext(Dispatchers.IO) {
            require(ims.isNotBlank() && userId.isNotBlank() && password.isNotBlank()) {
                "CloudTV credentials are required"
            }
            // Only userId and password are filtered to letters and digits; ims goes in as given.
            // For example, userId "ab-1" and password "p@ss" give "/ims/customers/a/b/1/pss.json".
            val path = customerPath(ims, userId, password)
            // 1) encrypt(path?id&time) -> CID   2) login(CID) -> token
            // 3) encrypt(path~token)   -> CID   4) getfile(CID) -> subscriber JSON
            val enc1 = readCid(get("$ENCRYPT?CID=${path}?id=${System.currentTimeMillis()}&time=${nowSec()}".toHttpUrl()))
            // Each step sends the previous CID, so a blank CID from any step stops the handshake
            // before the next request.
            val token = readCid(get("$LOGIN?CID=$enc1&time=${nowSec()}".toHttpUrl()))
            // This second encrypt call carries both the path and the login token, so it must
            // follow login.
            val enc2 = readCid(get("$ENCRYPT?CID=path=$path~token=$token&time=${nowSec()}".toHttpUrl()))
            val body = get("$GETFILE?CID=$enc2&time=${nowSec()}".toHttpUrl())
            // The body may be a JSON string wrapping the record; unwrap it if so,
            // otherwise use the body as it is.
            val subscriber = try {
                // This only succeeds when the body is a JSON string literal; an object body throws
                // and falls back to the raw text.
                json.decodeFromString<String>(body)
            } catch (e: Throwable) {
                body
            }
            json.parseToJsonElement(subscriber).jsonObject
        }

    /** Product id from `products.productid`, or 0 when a credential is blank or the id is absent. */
    suspend fun productId(ims: String, userId: String, password: String): Int {
        // Blank credentials return 0 here without any request, whereas fetch would throw.
        if (ims.isBlank() || userId.isBlank() || password.isBlank()) return 0
        val products = fetch(ims, userId, password)["products"] as? JsonObject ?: return 0
        // A missing, non-numeric or out-of-Int-range productid yields 0.
        return products["productid"]?.jsonPrimitive?.intOrNull ?: 0
    }

    /** The entries of the record's `profiles` array that are JSON objects. */
    suspend fun profiles(ims: String, userId: String, password: String): List<JsonObject> {
        // Each call runs the full four-request handshake again.
        val arr = fetch(ims, userId, password)["profiles"] as? JsonArray ?: return emptyList()
        return arr.mapNotNull { it as? JsonObject }
    }

    private suspend fun get(url: HttpUrl): String {
        val request = Request.Builder().url(url).build()
        http.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) throw java.io.IOException("HTTP ${resp.code}")
            // The limit is 4 MiB (4 × 1024 × 1024 bytes); longer bodies are cut to that length.
            return resp.peekBody(4194304L).string()
        }
    }

    // ---- helpers ------------------------------------------------------------

    /** Pull `{"CID":"..."}` out of a handshake response, or surface a credential failure. */
    private fun readCid(body: String): String {
        // A body that is not a JSON object fails here with a parse error, not
        // CredentialsRejectedException.
        val cid = json.parseToJsonElement(body).jsonObject["CID"]?.jsonPrimitive?.content
        if (cid.isNullOrBlank()) {
            throw CredentialsRejectedException("CloudTV rejected the account credentials")
        }
        return cid
    }

    /** Keeps only ASCII letters and digits. */
    private fun alnum(s: String): String = s.filter { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' }

    private companion object {
        const val ENCRYPT = "https://authorize.akamaized.net/encrypt.php"
        const val LOGIN = "https://authorize.akamaized.net/login.php"
        const val GETFILE = "https://cloudtv.akamaized.net/getfile.php"
    }
}
