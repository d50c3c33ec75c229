/*
 * Reads a double from the whole JSON element, parsing a primitive's trimmed text and returning 0.0
 * instead of throwing; encoding writes a plain number, so quoted input is re-emitted unquoted.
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

/** Lenient KSerializer: doubles as JSON number, string-number, or null → 0.0. */
object FlexDouble : KSerializer<Double> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("FlexDouble", PrimitiveKind.DOUBLE)

    override fun serialize(encoder: Encoder, value: Double) = encoder.encodeDouble(value)

    override fun deserialize(decoder: Decoder): Double {
        // Outside JSON the format's own double decoding applies, with no fallback.
        val jsonDecoder = decoder as? JsonDecoder ?: return decoder.decodeDouble()
        // Booleans, arrays and objects also give 0.0; " 2.5 " gives 2.5.
        return when (val el = jsonDecoder.decodeJsonElement()) {
            is JsonNull -> 0.0
            is JsonPrimitive -> el.content.trim().toDoubleOrNull() ?: 0.0
            else -> 0.0
        }
    }
}
