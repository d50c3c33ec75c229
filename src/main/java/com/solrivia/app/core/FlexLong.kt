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
 * Lenient KSerializer: accepts a JSON number, a string-encoded number ("1700000000"), a
 * fractional value (truncated toward zero), or null → 0.
 */
object FlexLong : KSerializer<Long> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("FlexLong", PrimitiveKind.LONG)

    override fun serialize(encoder: Encoder, value: Long) = encoder.encodeLong(value)

    override fun deserialize(decoder: Decoder): Long {
        val jsonDecoder = decoder as? JsonDecoder ?: return decoder.decodeLong()
        // Whole numbers parse exactly; only fractional text goes through Double.
        return when (val el = jsonDecoder.decodeJsonElement()) {
            is JsonNull -> 0L
            is JsonPrimitive -> el.content.trim().let { it.toLongOrNull() ?: it.toDoubleOrNull()?.toLong() } ?: 0L
            else -> 0L
        }
    }
}
