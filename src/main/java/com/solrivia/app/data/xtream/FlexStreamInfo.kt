package com.solrivia.app.data.xtream

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.nullable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject

/**
 * Lenient serializer for the `stream_info` block.  An object
 * (`"stream_info": { ... }`) is parsed through the regular serializer; any
 * other JSON shape, such as an empty array (`"stream_info": []`), becomes null.
 */
internal object FlexStreamInfo : KSerializer<XtStreamInfo?> {
    private val delegate = XtStreamInfo.serializer()
    /**
     * Nullable descriptor because a non-object value decodes to null instead of failing.
     */
    override val descriptor: SerialDescriptor = delegate.descriptor.nullable

    override fun deserialize(decoder: Decoder): XtStreamInfo? {
        // Only a JsonDecoder can hand back the raw element, which is needed to check its shape
        // first.
        val jd = decoder as? JsonDecoder
        if (jd != null) {
            // Reading the whole element consumes the value whatever its shape, so decoding
            // continues after it even when it is discarded.
            val elem = jd.decodeJsonElement()
            return when (elem) {
                is JsonObject -> jd.json.decodeFromJsonElement(delegate, elem)
                else -> null   // JsonArray `[]`, JsonPrimitive (string), or JsonNull
            }
        }
        // Non-JSON formats: fall through to the delegate, allowing null.
        return decoder.decodeNullableSerializableValue(delegate)
    }

    override fun serialize(encoder: Encoder, value: XtStreamInfo?) {
        encoder.encodeNullableSerializableValue(delegate, value)
    }
}
