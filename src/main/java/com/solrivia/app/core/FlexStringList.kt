package com.solrivia.app.core

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder

/** Lenient KSerializer: a single string or an array of strings, collapsed by [flexStrings]. */
object FlexStringList : KSerializer<List<String>> {
    private val plain = ListSerializer(String.serializer())

    override val descriptor: SerialDescriptor = plain.descriptor

    override fun serialize(encoder: Encoder, value: List<String>) = plain.serialize(encoder, value)

    override fun deserialize(decoder: Decoder): List<String> {
        val jsonDecoder = decoder as? JsonDecoder ?: return plain.deserialize(decoder)
        return flexStrings(jsonDecoder.decodeJsonElement())
    }
}
