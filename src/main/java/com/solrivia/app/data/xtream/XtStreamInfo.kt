/*
 * Models one stream-details JSON block, decoded through the shared AppJson instance. The language
 * property is derived from the raw tags element rather than stored as a field, and parse is the
 * entry point for an arbitrary, possibly absent, JSON element.
 */
package com.solrivia.app.data.xtream

import com.solrivia.app.core.AppJson
import com.solrivia.app.core.FlexInt
import com.solrivia.app.core.FlexString
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Stream details block. Numeric and text fields are read through FlexInt / FlexString.
 */
@Serializable
data class XtStreamInfo(
    @SerialName("codec_name") @Serializable(with = FlexString::class) val codecName: String = "",
    @Serializable(with = FlexInt::class) val width: Int = 0,
    @Serializable(with = FlexInt::class) val height: Int = 0,
    @Serializable(with = FlexInt::class) val channels: Int = 0,
    @SerialName("channel_layout") @Serializable(with = FlexString::class) val channelLayout: String = "",
    @SerialName("sample_rate") @Serializable(with = FlexString::class) val sampleRate: String = "",
    @SerialName("bit_rate") @Serializable(with = FlexString::class) val bitRate: String = "",
    // Raw tag object; the language is read from its "language" entry.
    val tags: JsonElement? = null,
) {
    /**
     * Recomputed on every access. It is non-empty only when tags is an object whose "language"
     * entry is a non-blank string; for example, {"language":" eng "} gives "eng".
     */
    val language: String get() {
        val obj = tags as? JsonObject ?: return ""
        val lang = obj["language"] as? JsonPrimitive ?: return ""
        // A numeric or boolean language entry yields "" rather than its text.
        if (!lang.isString) return ""
        val s = lang.content.trim()
        // A literal "null" string is treated as missing.
        return if (s.isEmpty() || s.equals("null", ignoreCase = true)) "" else s
    }

    companion object {
        /**
         * Returns null when el is null or is not a JSON object, such as an array; decoding errors
         * are not caught here.
         */
        fun parse(el: JsonElement?): XtStreamInfo? {
            val obj = el as? JsonObject ?: return null
            // Keys missing from the object take the constructor defaults.
            return AppJson.json.decodeFromJsonElement(serializer(), obj)
        }
    }
}
