/*
 * Decodes an int by parsing the JSON element's trimmed text as a double and converting it with
 * toInt, so "1e3" becomes 1000; anything unparseable becomes 0, and encoding writes a plain int.
 */
package com.solrivia.app.core

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * Lenient KSerializer: accepts a JSON number, a string-encoded number ("31"), a fractional value
 * (truncated toward zero), or null → 0.
 */
object FlexInt : KSerializer<Int> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("FlexInt", PrimitiveKind.INT)

    override fun serialize(encoder: Encoder, value: Int) = encoder.encodeInt(value)

    override fun deserialize(decoder: Decoder): Int {
        // Other formats use their plain int decoding, with no fallback.
        val jsonDecoder = decoder as? JsonDecoder ?: return decoder.decodeInt()
        // toInt truncates and saturates: "-2.7" gives -2, 3e10 gives Int.MAX_VALUE, and NaN gives
        // 0.
        return when (val el = jsonDecoder.decodeJsonElement()) {
            is JsonNull -> 0
            is JsonPrimitive ->
                el.content.trim().toDoubleOrNull()?.toInt() ?: 0
            else -> 0
        }
    }
}
