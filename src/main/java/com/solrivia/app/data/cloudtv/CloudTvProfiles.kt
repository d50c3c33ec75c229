package com.solrivia.app.data.cloudtv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The CloudTV per-profile document store (the "devices.tvms.io" backend).
 *
 * The document is keyed by `{ims}.{crm}` / `{alnum userId}.{password}.profile`
 * and holds a plain profile list. "setprofile" uploads the WHOLE document, so
 * mutations fetch, modify and re-upload the full list.
 */
class CloudTvProfiles(
    private val http: OkHttpClient,
    private val json: Json,
    private val config: CloudTvConfig,
    private val userId: String,
    private val password: String,
    private val userObject: CloudTvUserObject,
) {
    private val setUrl = "https://devices.tvms.io/setprofile".toHttpUrl()
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /** True when both a user id and a password are set. */
    val canUse: Boolean get() = userId.isNotBlank() && password.isNotBlank()

    /**
     * `{IMS}.{CRM}`.
     */
    private fun collectionKey() : String {
        return "${config.ims}.${config.crm}"
    }

    private fun documentKey() : String {
        return alnum(userId) + ".$password.profile"
    }

    private fun url() =
        "https://devices.tvms.io/getprofile".toHttpUrl().newBuilder()
            .addQueryParameter("collection_key", collectionKey())
            .addQueryParameter("document_key", documentKey())
            .build()

    suspend fun fetchDoc(): List<JsonObject>? = withContext(Dispatchers.IO) {
        require(canUse) { "profiles need account credentials" }
        val body = http.newCall(Request.Builder().url(url()).build()).execute().use { r ->
            check(r.isSuccessful) { "HTTP ${r.code}" }
            r.peekBody(4L * 1024 * 1024).string()
        }
        val root = json.parseToJsonElement(body) as? JsonObject ?: error("unexpected profile response")
        (root["profile"] as? JsonArray)?.mapNotNull { it as? JsonObject }
    }

    private suspend fun putDoc(profiles: List<JsonObject>): Boolean = withContext(Dispatchers.IO) {
        json.encodeToString(
            kotlinx.serialization.json.JsonObject.serializer(),
            buildJsonObject {
                put("collection_key", collectionKey())
                put("document_key", documentKey())
                put("document_data", buildJsonObject {
                    put("profile", JsonArray(profiles))
                })
            },
        ).let { payload ->
            val req = Request.Builder()
                .url(setUrl)
                .header("Accept", "application/json")
                .post(payload.toRequestBody(jsonMedia))
                .build()
            http.newCall(req).execute().use { it.isSuccessful }
        }
    }

    /**
     * Seed a fresh doc from the user object's profile list,
     * PROFILE NORMALISED (see normalize).
     * Null if that list has no real profiles or the upload fails.
     */
    suspend fun seedDoc(): List<JsonObject>? {
        val want = userObject.profiles(config.ims, userId, password)
            .filterNot { isAddProfilePlaceholder(it) }
            .map(::normalize)
        if (want.isEmpty()) return null
        return if (putDoc(want)) want else null
    }

    /** Fetch the server doc; a doc without a profile list is seeded from the user object. */
    suspend fun docOrSeed(): List<JsonObject> = fetchDoc() ?: seedDoc() ?: emptyList()

    /** The doc mapped to domain profiles (the show-profiles listing). */
    suspend fun profiles(): List<CtProfile> =
        docOrSeed().filterNot { isAddProfilePlaceholder(it) }.mapNotNull(::toProfile)

    /**
     * A profile's OWN television.favorites list in a doc we already hold,
     * or null when the profile is unknown.
     */
    fun favoritesIn(doc: List<JsonObject>, profileId: String): List<JsonObject>? =
        doc.firstOrNull { idOf(it) == profileId }?.let { favoritesOf(it) }

    /**
     * Replace one profile's television favorites with [transform] applied to
     * its freshly fetched list, then upload the whole doc (placeholders
     * dropped). Only the target profile is normalised.
     *
     * Returns the favorites written (or the old list when [transform] changed
     * nothing), or null when the doc or profile is missing or the upload
     * fails - it NEVER writes a list it did not freshly read.
     */
    suspend fun writeTelevisionFavorites(
        profileId: String,
        transform: (List<JsonObject>) -> List<JsonObject>,
    ): List<JsonObject>? {
        val doc = fetchDoc() ?: return null
        val old = favoritesIn(doc, profileId) ?: return null
        val next = transform(old)
        if (next == old) return old
        val rebuilt = doc.filterNot { isAddProfilePlaceholder(it) }.map { p ->
            if (idOf(p) == profileId) withTelevisionFavorites(normalize(p), next)
            else p  // other profiles ship unchanged
        }
        return if (putDoc(rebuilt)) next else null
    }

    /** Text of a primitive doc field; null when absent, not a primitive, or JSON null. */
    private fun primitiveText(el: kotlinx.serialization.json.JsonElement?): String? =
        (el as? JsonPrimitive)?.content?.takeIf { it != "null" }

    private fun idOf(p: JsonObject): String = primitiveText(p["id"]).orEmpty()

    /** The server's create-a-profile placeholder record, not a real profile. */
    private fun isAddProfilePlaceholder(p: JsonObject): Boolean =
        idOf(p) == "0" && primitiveText(p["name"]) == "Add Profile"

    private fun toProfile(p: JsonObject): CtProfile? {
        val id = idOf(p)
        if (id.isBlank()) return null
        val name = (primitiveText(p["name"]).orEmpty()).take(64)
        val locked = primitiveText(p["profile_lock"]).let { it.equals("true", true) || it == "1" }
        val settings = (p["data"] as? JsonObject)?.get("settings") as? JsonObject
        val childlock = primitiveText(settings?.get("childlock")).takeIf { !it.isNullOrBlank() } ?: "0000"
        return CtProfile(
            id = id,
            name = name.ifBlank { "Profile $id" },
            mode = primitiveText(p["mode"]).orEmpty(),
            locked = locked,
            pin = childlock,
        )
    }

    private fun favoritesOf(p: JsonObject): List<JsonObject> =
        ((((p["data"] as? JsonObject)?.get("content") as? JsonObject)
            ?.get("television") as? JsonObject)
            ?.get("favorites") as? JsonArray)
            ?.mapNotNull { it as? JsonObject } ?: emptyList()

    /**
     * The favorites-array element's channel_id as an int, or null when
     * missing/0/unparseable.
     */
    fun channelIdOf(entry: JsonObject): Int? =
        primitiveText(entry["channel_id"])?.trim()?.toIntOrNull()?.takeIf { it != 0 }

    /** An object mapping each of [keys] to an EMPTY array. */
    @Suppress("SameParameterValue")
    private fun emptyLists(vararg keys: String) =
        buildJsonObject { keys.forEach { put(it, JsonArray(emptyList())) } }

    /**
     * Bring a profile into the full shape: default content.movies / .series /
     * .education / .television containers where they are not objects, default
     * settings where they are missing, and an empty recommendations list when
     * absent. Other keys are kept as they are.
     */
    private fun normalize(p: JsonObject): JsonObject {
        val data = p["data"] as? JsonObject
        val content = data?.get("content") as? JsonObject
        val settings = data?.get("settings") as? JsonObject
        val newContent = buildJsonObject {
            content?.forEach { (k, v) -> put(k, v) }
            if (content?.get("movies") !is JsonObject) put("movies", emptyLists("favorites", "progress"))
            if (content?.get("series") !is JsonObject) put("series", emptyLists("favorites", "progress"))
            if (content?.get("education") !is JsonObject) put("education", emptyLists("favorites", "progress", "finished"))
            if (content?.get("television") !is JsonObject)
                put("television", emptyLists("favorites", "locked", "progress", "grouplock"))
        }
        val newSettings = buildJsonObject {
            settings?.forEach { (k, v) -> put(k, v) }
            if (settings?.get("childlock") == null) put("childlock", "0000")
            if (settings?.get("clock") == null)
                put("clock", buildJsonObject { put("Clock_Type", "24h"); put("Clock_Setting", "HH:mm") })
            listOf("audio", "text", "screen", "toggle").forEach { if (settings?.get(it) == null) put(it, "") }
            if (settings?.get("video_quality") == null) put("video_quality", "LOW")
        }
        val newData = buildJsonObject {
            data?.forEach { (k, v) -> if (k != "content" && k != "settings") put(k, v) }
            put("content", newContent)
            put("settings", newSettings)
        }
        return buildJsonObject {
            p.forEach { (k, v) -> if (k != "data") put(k, v) }
            if (p["recommendations"] == null) put("recommendations", JsonArray(emptyList()))
            put("data", newData)
        }
    }

    /** Swap ONLY data.content.television.favorites, leaving every other key byte-for-byte. */
    private fun withTelevisionFavorites(p: JsonObject, favorites: List<JsonObject>): JsonObject {
        val data = p["data"]!!.jsonObject
        val content = data["content"]!!.jsonObject
        val television = content["television"]!!.jsonObject
        val newTelevision = buildJsonObject {
            television.forEach { (k, v) -> if (k != "favorites") put(k, v) }
            put("favorites", JsonArray(favorites))
        }
        val newContent = buildJsonObject {
            content.forEach { (k, v) -> if (k != "television") put(k, v) }
            put("television", newTelevision)
        }
        val newData = buildJsonObject {
            data.forEach { (k, v) -> if (k != "content") put(k, v) }
            put("content", newContent)
        }
        return buildJsonObject {
            p.forEach { (k, v) -> if (k != "data") put(k, v) }
            put("data", newData)
        }
    }

    /** A favorites entry encoded from a full channel record. */
    fun entryFor(channel: CtChannel): JsonObject =
        json.encodeToJsonElement(CtChannel.serializer(), channel).jsonObject

    /**
     * A minimal favorites entry; the icon is the last path segment of [logoUrl].
     */
    fun entryFor(channelId: Int, name: String, number: Int, logoUrl: String): JsonObject =
        buildJsonObject {
            put("channel_id", channelId)
            put("channel_number", number)
            put("name", name)
            put("icon", logoUrl.substringAfterLast('/'))
        }

    /**
     * Display fields of one favorites entry.
     * logoUrl is the resolved asset URL for a non-blank icon, else "".
     */
    data class EntrySummary(
        val channelId: Int,
        val name: String,
        val number: Int,
        val logoUrl: String,
        val hasCatchup: Boolean,
    )

    /** Summarize one entry, or null when it carries no channel_id. */
    fun summarize(entry: JsonObject): EntrySummary? {
        val id = channelIdOf(entry) ?: return null
        val icon = primitiveText(entry["icon"]).orEmpty()
        return EntrySummary(
            channelId = id,
            name = (primitiveText(entry["name"]).orEmpty()).take(120),
            number = primitiveText(entry["channel_number"])?.trim()?.toIntOrNull() ?: 0,
            logoUrl = if (icon.isBlank()) "" else config.logoUrl(icon),
            hasCatchup = (primitiveText(entry["url_interactivetv"]).orEmpty()).isNotBlank(),
        )
    }

    /**
     * [s] reduced to the a-z/A-Z/0-9 charset used for the document key.
     */
    private fun alnum(s: String): String = s.filter { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' }
}
