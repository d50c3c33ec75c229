package com.solrivia.app.data.catalog

import java.io.InputStream
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream

/**
 * Decodes a gzipped EPG JSON blob incrementally into a [GuideSink],
 * without materialising the whole blob as an object graph. The blob's
 * known schema is read directly with a `kotlinx.serialization`
 * [DeserializationStrategy] over a streaming [Decoder]:
 *
 * ```
 * {"at":...,"window":{"from":...,"to":...},"epg":{"<id>":[{"n":..,"d":..,"s":..,"e":..}]}}
 * ```
 *
 * The top-level fields are read element-by-element via
 * `decodeElementIndex`, not as a fixed sequence. Only programmes from the
 * `epg` sub-map are sinked; programmes with a non-numeric key or that have
 * already ended are dropped as they're parsed.
 */
object EpgBlobCodec {
    /**
     * Decodes the gzipped blob body one element at a time, sinking each
     * accepted `(id, start, stop, n, d)` programme into [sink]. Returns
     * the top-level `at`/`window` metadata and how many `epg`
     * keys were seen (before filtering).
     */
    fun decodeInto(raw: InputStream, json: Json, nowMs: Long, sink: GuideSink): EpgBlobHeader =
        GzipJson.gunzipAll(raw).use { ungzipped ->
            val header = EpgBlobHeader()
            // The ungzipped stream is capped at 268,435,456 bytes (256 MiB) before parsing.
            // Programmes reach the sink while this call runs, so there is no decoded result to
            // keep.
            json.decodeFromStream(
                BlobReader(header, nowMs, sink),
                GzipJson.BoundedInputStream(ungzipped, 268_435_456L),
            )
            // Header fields are filled in as a side effect of the decode above.
            header
        }

    private class BlobReader(
        private val header: EpgBlobHeader,
        nowMs: Long,
        sink: GuideSink,
    ) : DeserializationStrategy<Unit> {
        /**
         * Nullable, so a JSON null for `at` or `window` decodes instead of failing.
         */
        private val atSer: KSerializer<Long?> = Long.serializer().nullable
        private val windowSer: KSerializer<EpgBlobWindow?> = EpgBlobWindow.serializer().nullable
        private val epg = EpgMapReader(header, nowMs, sink)

        override val descriptor: SerialDescriptor =
            buildClassSerialDescriptor("com.solrivia.app.data.catalog.EpgBlobStream") {
                // Declaration order fixes the indices 0, 1 and 2 matched in deserialize. All three
                // are optional, so a blob missing any of them still decodes.
                element("at", atSer.descriptor, isOptional = true)
                element("window", windowSer.descriptor, isOptional = true)
                element("epg", epg.descriptor, isOptional = true)
            }

        override fun deserialize(decoder: Decoder) {
            val composite = decoder.beginStructure(descriptor)
            while (true) {
                when (val index = composite.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> break
                    // A null `at` is stored as 0.
                    0 -> header.at = composite.decodeSerializableElement(descriptor, 0, atSer) ?: 0L
                    // A missing or null window leaves windowFrom and windowTo at 0.
                    1 -> composite.decodeSerializableElement(descriptor, 1, windowSer)?.let {
                        header.windowFrom = it.from
                        header.windowTo = it.to
                    }
                    2 -> composite.decodeSerializableElement(descriptor, 2, epg)
                    else -> throw SerializationException("unexpected element $index")
                }
            }
            composite.endStructure(descriptor)
        }
    }

    @OptIn(ExperimentalSerializationApi::class)
    private class EpgMapReader(
        private val header: EpgBlobHeader,
        private val nowMs: Long,
        private val sink: GuideSink,
    ) : DeserializationStrategy<Unit> {
        override val descriptor: SerialDescriptor =
            MapSerializer(String.serializer(), ListSerializer(EpgBlobProgram.serializer())).descriptor

        override fun deserialize(decoder: Decoder) {
            val composite = decoder.beginStructure(descriptor)
            while (true) {
                // Map entries arrive as a key index followed by a value index, so both must be
                // consumed in this order.
                val keyIndex = composite.decodeElementIndex(descriptor)
                if (keyIndex == CompositeDecoder.DECODE_DONE) break
                val id = composite.decodeStringElement(descriptor, keyIndex)
                // Counted before the numeric check, so rejected keys are included.
                header.keys += 1
                val valueIndex = composite.decodeElementIndex(descriptor)
                composite.decodeSerializableElement(
                    descriptor,
                    valueIndex,
                    ProgramsReader(id.toIntOrNull()?.toString(), nowMs, sink),
                )
            }
            composite.endStructure(descriptor)
        }
    }

    private class ProgramsReader(
        private val key: String?,
        private val nowMs: Long,
        private val sink: GuideSink,
    ) : DeserializationStrategy<Unit> {
        override val descriptor: SerialDescriptor =
            ListSerializer(EpgBlobProgram.serializer()).descriptor

        override fun deserialize(decoder: Decoder) {
            val composite = decoder.beginStructure(descriptor)
            while (true) {
                val index = composite.decodeElementIndex(descriptor)
                if (index == CompositeDecoder.DECODE_DONE) break
                val p = composite.decodeSerializableElement(descriptor, index, EpgBlobProgram.serializer())
                // `e` is in seconds and nowMs in milliseconds. With nowMs 1_700_000_000_500 the
                // cutoff is 1_700_000_000, so a programme ending exactly then is dropped.
                if (key != null && p.e > nowMs / 1000) {
                    // Name and description are cut to 200 characters.
                    sink.program(key, p.s, p.e, p.n.take(200), p.d.take(200))
                }
            }
            composite.endStructure(descriptor)
        }
    }
}
